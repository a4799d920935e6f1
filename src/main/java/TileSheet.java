/*
 * Draws strings of tiles cut from a sheet image, where each string is a list of tile indices kept
 * in a resource. The constructor reads only the header and the offset and length table, so
 * loadRows must fill a string's tiles before layoutRows or drawing uses it; drawing an unloaded
 * one draws nothing. layoutRows wraps one string into lines that fit a width, records each line's
 * first tile and count, and finds how many lines fit a height. drawPage then draws lines from
 * scrollPos, which the scroll methods keep between 0 and maxScroll.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet
{	
	private String resourcePath;
	private Image sheetImage;
	private int tileCount;
	private int columns;
	/**
	 * For each row, the byte offset of its tile data in the resource and then its tile count.
	 */
	private short[][] rowTable;
	public short[][] tileRows;
	public int entryCount;
	public int cellWidth;
	public int cellHeight;
	
	public int gapX = 0;
	private int gapY = 0;
	private int pad = 10;
	
	private int currentRow;
	private int viewWidth;

	private int pageCount;
	private int pageSize;
	/**
	 * layoutRows leaves this unchanged; setScroll clamps it to the new maxScroll.
	 */
	private int scrollPos = 0;
	private int maxScroll;
	/**
	 * One entry per wrapped line: the index of its first tile and its tile count.
	 */
	private short[][] pageLayout;
	
	public final int getScrollPos() { return scrollPos; }
	public final int getMaxScroll() { return maxScroll; }
	public final int getPageCount() { return pageCount; }
		
	/**
	 * The resource begins with two shorts, tile count and row count, then an offset and length
	 * pair for each row. Tile data is read only by loadRows. A 160 px wide sheet with 10 columns
	 * gives 16 px cells.
	 */
	public TileSheet(String path, Image image, int columnCount)
	throws Exception
	{
		resourcePath = path;
		sheetImage = image;
		columns = columnCount;
		
		cellWidth = sheetImage.getWidth()/columns;
		InputStream in = getClass().getResourceAsStream(resourcePath);
		DataInputStream dis = new DataInputStream(in);
		
		tileCount = dis.readShort();
		entryCount = dis.readShort();
				
		tileRows = new short[entryCount][];
		rowTable = new short[entryCount][2];
		
		for(int i=0; i<entryCount; i++)
		{
			rowTable[i][0] = dis.readShort();
			rowTable[i][1] = dis.readShort();
			
			tileRows[i] = null;
		}
		
		// Height comes from the number of sheet rows, rounded up: 25 tiles in 10 columns fill 3
		// rows, so a 120 px tall sheet gives 40 px cells.
		if((tileCount%columns) == 0)
			cellHeight = sheetImage.getHeight()/(tileCount/columns);
		else
			cellHeight = sheetImage.getHeight()/(tileCount/columns + 1);

		in.close();
	}

	public void loadRows(int firstRow, int numRows)
	throws Exception
	{
		InputStream in = getClass().getResourceAsStream(resourcePath);
		DataInputStream dis = new DataInputStream(in);

		// Skips to the first requested row's offset and reads the following rows without seeking
		// again, so those rows must lie back to back in the data.
		in.skip(rowTable[firstRow][0]);

		for(int r=firstRow; r<firstRow + numRows; r++)
		{
			tileRows[r] = new short[rowTable[r][1]];
			short rowLength = rowTable[r][1];
			for(int i=0; i<rowLength; i++)
				tileRows[r][i] = dis.readShort();
		}
		
		in.close();
	}

	public void drawRow(Graphics g, int rowIndex, int x, int y, int anchor)
	{
		if(tileRows[rowIndex] == null)
			return;
				
		int sx = x;
		int sy = y;
		short[] row = tileRows[rowIndex];

		// Anchor 1 centres and 8 right-aligns: 5 tiles of 16 px with gapX 2 span 5*18-2 = 88 px,
		// so centring starts 44 px left of x.
		if(anchor == 1)
			sx = x - (rowTable[rowIndex][1]*(cellWidth + gapX) - gapX)/2;
		else if(anchor == 8)
			sx = x - (rowTable[rowIndex][1]*(cellWidth + gapX) - gapX);

		
		short length = rowTable[rowIndex][1];
		for(int i=0; i < length; i++)
		{
			short tile;
			// Code 32763 leaves an empty cell, and 32762 returns to x one line lower; neither is
			// drawn.
			if((tile = row[i]) == 32763)
			{
				sx+=cellWidth + gapX;
				continue;
			}
			else if(tile == 32762)
			{
				sx = x;
				sy += cellHeight + gapY;
				continue;
			}
			
			// Clips to the cell and shifts the sheet so the tile lands in it: tile 13 with 10
			// columns is sheet column 3, row 1. The clip stays set to the last cell.
			g.setClip(sx, sy, cellWidth, cellHeight);
			g.drawImage(sheetImage, sx - tile%columns*cellWidth, sy - tile/columns*cellHeight, Graphics.TOP | Graphics.LEFT);
			sx += cellWidth + gapX;
		}
	}
	
	public void layoutRows(int row, int width, int height)
	{
		currentRow = row;
		viewWidth = width;
	
		short[] tiles = tileRows[currentRow];
		int rowWidth = 0;
		int rowStart = 0;
		short rowLength = rowTable[currentRow][1];

		pageCount = 1;

		int lineEmpty = 1;
		int runLength = 0;
		int linesHeight = 0;
		
		int ps = 0;
		
		// The buffers act as growable char arrays with one entry per line; the open line's count
		// is filled in when it closes.
		StringBuffer pageFirstRowBuf = new StringBuffer(10);
		StringBuffer pageRowCountBuf = new StringBuffer(10);
		
		pageFirstRowBuf.append((char)0);
		pageRowCountBuf.append((char)0);

		for(int index=0; index<rowLength; )
		{
			// An explicit break closes the line, and the marker itself is counted in no line.
			if(tiles[index] == 32762)
			{
				pageRowCountBuf.setCharAt(pageRowCountBuf.length() - 1, (char)(index - rowStart));
				
				index++;

				pageCount++;
				
				rowWidth = 0;
				lineEmpty = 1;
				pageRowCountBuf.append((char)0);
				pageFirstRowBuf.append((char)index);
				rowStart = index;
				continue;
			}

			// A 32763 spacer takes one cell; otherwise measure the run up to the next marker
			if(tiles[index] == 32763)
				ps = index + 1;
			else
				for(ps=index; ps<rowLength; ps++)
				{
					short s;
					if( ((s = tiles[ps]) == 32762) || (s == 32763) )
						break;
				}
						
			runLength = ps - index;
			
			if(rowWidth + runLength*(cellWidth + gapX) - gapX > viewWidth)
			{
				// A run wider than the whole view is cut after as many cells as fit: on an empty
				// line with viewWidth 100, cellWidth 16 and gapX 2, (100+2)/18 gives 5 cells.
				if(lineEmpty != 0)
				{
					index += (viewWidth - rowWidth + gapX)/(cellWidth + gapX);				
					pageCount++;
					rowWidth = 0;
					lineEmpty=1;
					pageRowCountBuf.setCharAt(pageRowCountBuf.length() - 1, (char)(index - rowStart));
					pageRowCountBuf.append((char)0);
					pageFirstRowBuf.append((char)index);
					rowStart = index;
					continue;
				}
												
				// Otherwise the whole run moves to a new line, and a spacer at the break is
				// dropped.
				if((tiles[index] == 32763) || (tiles[index] == 32762))
					index++;
				
				pageCount++;
				rowWidth = 0;
				lineEmpty = 1;

				pageRowCountBuf.setCharAt(pageRowCountBuf.length() - 1, (char)(index - rowStart));
				pageRowCountBuf.append((char)0);
				pageFirstRowBuf.append((char)index);
				rowStart = index;
				continue;
			}

			index = ps;
			lineEmpty = 0;
			// rowWidth includes one gap after each cell, which is why the fit test subtracts gapX.
			rowWidth += runLength*(cellWidth + gapX);
		}
		
		pageRowCountBuf.setCharAt(pageRowCountBuf.length() - 1, (char)(rowLength - rowStart));
		
		pageLayout = null;
		pageLayout = new short[pageRowCountBuf.length()][2];
		
		for(int i=0, s=pageLayout.length; i<s; i++)
		{
			pageLayout[i][0] = (short)pageFirstRowBuf.charAt(i);
			pageLayout[i][1] = (short)pageRowCountBuf.charAt(i);
		}
		
		pageFirstRowBuf = null;
		pageRowCountBuf = null;

		// Counts the lines that fit in height, at least one: with cellHeight 16, gapY 0 and height
		// 50, totals 32 and 48 fit and 64 does not, so pageSize is 3.
		ps = 1;
		linesHeight = cellHeight;
		
		for(int c=1; c<pageCount; c++)
		{
			if((linesHeight += gapY + cellHeight) > height)
				break;
			ps++;
		}
		
		pageSize = ps;

		// With 7 lines and 3 visible, maxScroll is 4, and drawPage then draws lines 4 to 6.
		if(pageCount <= pageSize)
			maxScroll = 0;
		else
			maxScroll = pageCount - pageSize;
	}
	
	public final int getRowWidth(int row) { return rowTable[row][1]*(cellWidth + gapX) - gapX; }
	public final int getCellHeight() { return cellHeight; }
	public final int getTotalHeight() { return pageCount*(cellHeight + gapY) - gapY; }
	public final int getViewWidth() { return viewWidth; }
	
	public void drawPage(Graphics g, int x, int y, int anchor)
	{
		int diff;
		
		// Draws pageSize lines from scrollPos, or fewer near the end.
		if( (diff = pageCount - scrollPos) > pageSize)
			diff = pageSize;

		drawRange(g, x, y, scrollPos, diff, anchor);
	}

	public void scrollForward(int step)
	{
		if( (scrollPos += step) > maxScroll)
			scrollPos = maxScroll;
	}
	
	public void scrollBackward(int step)
	{
		if((scrollPos -= step) < 0)
			scrollPos = 0;
	}

	public void setScroll(int pos)
	{
		scrollPos = pos;
		if(scrollPos > maxScroll)
			scrollPos = maxScroll;
		else if(scrollPos < 0)
			scrollPos = 0;
	}
	
	public void drawRange(Graphics g, int x, int y, int pageStart, int pageCount, int anchor)
	{
		if(tileRows[currentRow] == null) return;

		int tileIndex = 0;
		int sy = y;
		short[] row = tileRows[currentRow];
		
		for(int p = pageStart, e = (pageStart + pageCount); p < e; p++)
		{			
			int sx;

			// Any anchor other than Graphics.LEFT or Graphics.HCENTER right-aligns each line by
			// its own width.
			if(anchor == Graphics.LEFT)
				sx = x;
			else if(anchor == Graphics.HCENTER)
				sx = x - (pageLayout[p][1]*(cellWidth + gapX) - gapX)/2;
			else
				sx = x - (pageLayout[p][1]*(cellWidth + gapX) - gapX);
			
			tileIndex = pageLayout[p][0];
						
			int sc = tileIndex + pageLayout[p][1];
		
			for(; tileIndex<sc; tileIndex++)
			{
				g.setClip(sx, sy, cellWidth, cellHeight);
				g.drawImage(sheetImage, sx - row[tileIndex]%columns*cellWidth, sy - row[tileIndex]/columns*cellHeight, Graphics.TOP | Graphics.LEFT);
				sx += cellWidth + gapX;
			}

			sy += cellHeight + gapY;
		}
	}
	
	/**
	 * Digit d comes from column d of the first sheet row and a minus sign from column 10; the
	 * width used for alignment matches numberWidth.
	 */
	public void drawNumber(Graphics g, int num, int x, int y, int anchor)
	{
		int sx = x;
		String numStr = "" + num;
		
		if(anchor == 8)
			sx = x - (numStr.length()*(cellWidth + gapX) - gapX);
		else if(anchor == 1)
			sx = x - (numStr.length()*(cellWidth + gapX) - gapX)/2;

		int startIndex = 0;
		int length = numStr.length();

		if(numStr.charAt(0) == '-')
		{
			startIndex++;
			
			g.setClip(sx, y, cellWidth, cellHeight);
			g.drawImage(sheetImage, sx - 10*cellWidth, y, Graphics.TOP | Graphics.LEFT);
			
			sx += cellWidth + gapX;
		}

		for(int i=startIndex; i<length; i++)
		{
			g.setClip(sx, y, cellWidth, cellHeight);
			g.drawImage(sheetImage, sx - (numStr.charAt(i) - '0')*cellWidth, y, Graphics.TOP | Graphics.LEFT);
			
			sx += cellWidth + gapX;
		}
	}

	/**
	 * Counts characters including the sign: -120 gives 4, so with cellWidth 16 and gapX 2 the
	 * width is 4*18-2 = 70 px.
	 */
	public int numberWidth(int num)
	{
		int rc = 1;

		if(num < 0)
		{
			rc++;
			num = -num;
		}

		while(num >= 10)
		{
			rc++;
			num /=10;
		}
		return rc*(cellWidth + gapX)-gapX;
	}
		
}
