/**
 * Tracks which cells of a fixed-size ring are occupied and moves a focus over the free ones,
 * wrapping at both ends. setOccupied and setFocus take absolute numbers offset by base, while the
 * other methods work on zero-based positions. When windowSize is below size, moveFocus also
 * scrolls firstFree so focus stays inside a window of windowSize free cells.
 */
public class RingCursor
{
	public int focus;
	public int firstFree;
	public int windowSize;
	
	public int size;
	public int extra;
	public int spare;
	public int base;
	public boolean[] occupied;

	public int freeCount;

	public RingCursor(int cellCount, int start)
	{
		size = cellCount;
		base = start;

		focus = 0;
		firstFree = 0;
		windowSize = size;
		freeCount = size;
		
		occupied = new boolean[size];
		
		for(int i=0; i<size; i++)
			occupied[i] = false;
	}

	public final void setOccupied(int i, boolean val)
	{
		occupied[i - base] = val;
		if(val)
			freeCount--;
		else
			freeCount++;
	}
	
	public final void setFocus(int f)	{ focus = f - base; }
	
	public int countFree(int index)
	{
		int rc = 0;
		for(int i=0; i != index; i++)
			if(!occupied[i])
			{
				rc++;
			}
		return rc;
	}

	/**
	 * Smallest position with freeIndex free cells before it, which makes it the inverse of
	 * countFree; indexOfFree(0) is 0.
	 */
	public int indexOfFree(int freeIndex)
	{
		int rc = 0;
		int i = 0;
		for(; rc != freeIndex; i++)
		{
			if(!occupied[i])
				rc++;
		}
		
		return i;
	}

	public int countFreeInRange(int start, int end)
	{
		int count = 0;
		for(int i=start; i<end + 1; i++)
			if(!occupied[i])
			{
				count++;
			}
		return count;
	}

	public int countOccupied()
	{
		return size - countFreeInRange(0, size - 1);
	}

	public void resetFocus()
	{
		firstFree = 0;
		if(countOccupied() != size)
			while(occupied[firstFree])
				firstFree++;
		focus = firstFree;
	}

	public void moveFocus(boolean shift)
	{
		if(countOccupied() == size)
			return;
		
		int step = 1;
		int freeTotal;
		
		if(shift)
			step = -1;

		do
		{
			focus += step;
			
			if(focus >= size)
				focus = 0;
			if(focus < 0)
				focus = size - 1;
		}
		while(occupied[focus]);

		// With 10 free cells and windowSize 3, focus moving to 4 has rank 4; since 0+3 < 4+2,
		// firstRank becomes 4-3+2 = 3, so the window shows cells 3, 4 and 5.
		if(windowSize != size)
		{
			int focusRank = countFree(focus);
			int firstRank = countFree(firstFree);
			
			if(focusRank - 1 < firstRank)
			{
				if(focusRank != 0)
					firstRank = focusRank - 1;
				else 
					firstRank = 0;
			}
			
			if(firstRank + windowSize < focusRank + 2)
			{
				firstRank = focusRank -windowSize +2;
				freeTotal = countFreeInRange(0, size - 1);
				if(firstRank + windowSize > freeTotal)
					firstRank = freeTotal - windowSize;
			}		

			firstFree = indexOfFree(firstRank);
		}
	}
}
