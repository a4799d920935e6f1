/*
 * Runs one side's turn as a state machine over the units in board.units from firstSlot for
 * slotCount slots. The states used are 10, 20, 30, 35 and 40; state 40 scrolls toward targetCol
 * and targetRow and then returns to previousState. handleKey turns an action-key press into tapAt,
 * which asks clickResult for a code and then starts a move, opens the weapon menu or changes the
 * selection. update ticks the units and moves from 30 to 35 once no unit is busy, then to 10 once
 * the other side and players[2] are waiting too.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SlotGroup
{
	/**
	 * Read once when the object is built; a later change of the GameCanvas instance is not seen
	 * here.
	 */
	public GameCanvas board = GameCanvas.getInstance();
	public int firstSlot;
	public int slotCount;
	public int state;
	/**
	 * Written by setState before each change; state 40 returns to it when scrolling finishes.
	 */
	public int previousState;
	/**
	 * Index into board.units of the chosen unit, or -1 for none.
	 */
	public int selected;
	public int targetCol;
	public int targetRow;
	public byte kindA;
	public byte kindB;
	/**
	 * Latch for the action key while in state 30; it is passed to each unit's updateState and
	 * cleared by clearPressed and pickNext.
	 */
	public boolean pressed;
	public int stepCount;
	public int flags;

	public void setup(int first, int count, byte kind1, byte kind2)
	{
		kindA = kind1;
		kindB = kind2;
		
		firstSlot = first;
		slotCount = count;
		selected = -1;
		// A freshly set-up side starts in state 20 with no unit chosen.
		setState(20);
		stepCount = 0;
	}

	public int getRollBonus() { return 0; }

	public void onAttacked(Unit defender, Unit attacker)
	{
	}

	public void clearPressed()
	{
		pressed = false;
	}

	public void update()
	{
		int slot;
		int end;

		switch(state)
		{
			case 10:
			case 20:
				slot = firstSlot;
				end = firstSlot + slotCount;
				for(; slot < end; slot++)
					board.units[slot].updateState(pressed);
				break;
			case 30:
				boolean allIdle = true;
				int unitIdx = firstSlot;
				int unitEnd = firstSlot + slotCount;

				for(; unitIdx < unitEnd; unitIdx++)
				{
					int result = board.units[unitIdx].updateState(pressed);
					// Results 0 and 70 count as finished. Any other result keeps the side waiting,
					// and 30 also copies that unit's route length minus one into board.pathLength.
					if((result != 0) && (result != 70))
					{
						allIdle = false;
						if(result == 30)
							board.pathLength = board.units[unitIdx].routeLength -1;
					}
				}

				// Keeps the cursor on the selected unit while it is in state 40 or has just left
				// it.
				if((selected >= 0) && ((board.units[selected].state == 40) || (board.units[selected].prevState == 40)))
					board.placeCursor(board.units[selected].pixelX, board.units[selected].pixelY, board.tileHeight + board.tileWidth + board.tileWidth);
		
				if(allIdle)
				{
					board.snapToGrid();
					board.resetViewOrigin();
					setState(35); //waitTurn
				}
				break;
			case 35: //waitTurn
				slot = firstSlot;
				for(end = firstSlot + slotCount; slot < end; slot++) board.units[slot].updateState(pressed);
				
				int otherState = getOther().state;
				int crewlessState = board.players[2].state;

				// Selection resumes only when both the other side and players[2] are in 10, 35 or
				// 20; while either is still busy, this side stays in 35.
				if( ( (otherState == 10) || (otherState == 35) || (otherState == 20) ) &&
						( (crewlessState == 10) || (crewlessState == 35) || (crewlessState == 20) ) ) //waitOther
				{
					if(selected >= 0)
					{
						board.resetGrids();
						clearPressed();

						// A selected unit that reached state 70 is dropped instead of getting a
						// reach grid.
						if(board.units[selected].state != 70)
							board.fillReach(selected);
						else
							selected = -1;

						board.planNextMove();
					}
					setState(10); //select
				}
				break;
			case 40:
				// stepToward runs every tick with step 8 until it reports arrival; then the saved
				// state comes back and the planned move is recomputed.
				if(board.stepToward(targetCol, targetRow, 8))
				{
					setState(previousState);
					board.resetViewOrigin();
					board.planNextMove();
				}
				break;
			default:
				break;
		}
	}

	public void handleKey(short keys)
	{
		if ( (state == 20) || (state == 10) ) //activeMove, select
			board.updateMoveKeys(keys);
	
		// Bit 0x10 is the action key; without it nothing further happens.
		if ((keys & 0x10) <= 0)
			return;
	
		switch(state)
		{
			case 10:	//  select
			case 20: 	//  activeMove
			{
				board.pathLength = -1;
				tapAt(board.pixelToTileX(board.cursorX), board.pixelToTileY(board.cursorY));
				break;
			}
			case 30:	//  waitAction
			{
				// In state 30 a press only sets the latch, and repeats before it is cleared have
				// no further effect.
				if(pressed)
					break;
				pressed = true;
				break;	
			}
		}
	}

	public void forwardKey(short keys)
	{
		board.setPrevMoveKeys(keys);
	}

	/**
	 * Checks each cell of the size by size footprint whose top-left is col,row. A cell held by the
	 * selected unit itself is allowed, so a large unit can shift onto its own old cells. Another
	 * unit, or a cell that isEmptySlot rejects, fails the check.
	 */
	public boolean canPlaceUnit(Unit unit, int col, int row)
	{
		int dx = unit.size - 1;
		while(dx >= 0)
		{
			int dy = unit.size - 1;
			while(dy >= 0)
			{
				int occupant = board.unitIndexAt(col + dx, row + dy);
				if( (occupant != selected) && (occupant >= 0) )
					return false;

				if( !board.isEmptySlot(board.findCell(col + dx, row + dy)) )
					return false;
				
				dy--;
			}
			dx--;
		}
		return true;
	}

	/**
	 * Codes match the labels in tapAt: 0 stopAct, 1 select, 2 move, 3 movePress, 4 onAttack, 5
	 * gotoUnit, 6 fireAtCell, 100 nothing. It also sets board.blinkOn and board.rangeBand, and for 6 it
	 * sets targetCol and targetRow, which tapAt and applyMenuChoice then use.
	 */
	public int clickResult(int col, int row)
	{
		int rc = 100;
		// Multi-cell units are judged at the footprint position under the cursor, not at the
		// tapped cell.
		int cursorCol = board.pixelToTileX(board.footprintX);
		int cursorRow = board.pixelToTileY(board.footprintY);
		boolean blocked = false;
		int cidx = board.hoverUnit;
		Unit hovered = null;

		if((cidx >= 0) && (board.units[cidx].state != 70))
			hovered = board.units[cidx];
		else
			cidx = -1;			
			
		board.blinkOn = false;

		if(selected >= 0)
		{
			Unit selectedUnit = board.units[selected];
						
			if(selectedUnit.size < 2)
			{
				cursorCol = col;
				cursorRow = row;
			}
			else
			{
				blocked = !canPlaceUnit(selectedUnit, cursorCol, cursorRow);
			}

			byte cellCode = board.reachAt(cursorCol, cursorRow);
			// A move is offered when the footprint fits and the reach grid has a value other than
			// -1 there. The cell must also hold no unit, or only the selected unit at a position
			// other than its own.
			if(
					((blocked == false) && (cellCode != -1) && ((hovered == null) || ((hovered == selectedUnit) && ((cursorCol != selectedUnit.gridX) || (cursorRow != selectedUnit.gridY)))))
				)
			{
				//movePress
				return 3;
			}
			else if(cidx != selected)
			{		
				if(cidx >= 0)
				{
					
					// For a unit of this side, code 5 needs state 10 or 20 and both units at full
					// action points; otherwise the code is 2.
					if((cidx >= firstSlot) && (cidx < firstSlot + slotCount))
					{
						if(((state == 20) || (state == 10)) && (selectedUnit.actionPoints == selectedUnit.actionPointsAtHp()) && 
							 (hovered.actionPoints == hovered.actionPointsAtHp()))
							return 5;
								//gotoUnit
						else
							return 2;
								// move
					}
					
					
					else if(selectedUnit.canAttack(hovered))
					{
						if((hovered.team == 2) && (selectedUnit.getSlotWeapon(selectedUnit.attackSlot) == 18))
							board.blinkOn = true;	
						board.rangeBand = GameCanvas.distanceBand(selectedUnit.minDistanceTo(hovered));					
						return 4;
					}
					  					
					return 2;
				}			
					
				// With no unit under the cursor, an occupied cell the selected unit can reach
				// becomes a fire target, and its position is kept for applyMenuChoice.
				int cell = board.findCell(col, row);
				if((cell >= 0) && board.isOccupied(cell) && selectedUnit.canReachCell(col, row))
				{
					board.rangeBand = selectedUnit.getRangeBandToTile(col, row);
					targetCol = col;
					targetRow = row;
					return 6;
					//fireAtCell
				}
				return 2;
				//move
			}
			else
			{
				// When the selected unit itself is tapped, state 20 ends the action, and state 10
				// reselects only at full action points; anything else gives 100.
				if(state == 20)
					return 0;//stopAct

				if(selectedUnit.actionPoints == selectedUnit.actionPointsAtHp())
					return 1;
					//select
			}
		}
		else if(state == 20)
			if((cidx >= 0) && (cidx >= firstSlot) && (cidx < firstSlot + slotCount))
			{			
				return 5;
				//gotoUnit
			}
		
		return rc;
	}

	public SlotGroup getOther()
	{
		// Players 0 and 1 are the two sides; any group that is not players[0], players[2]
		// included, gets players[0].
		if(board.players[0] != this)
			return board.players[0];
		return board.players[1];
	}
	
	/**
	 * Searches forward from the slot after slotIndex, wrapping within the range, and an
	 * out-of-range start begins at firstSlot. It skips state 70 and units whose actionPoints
	 * differ from actionPointsAtHp(), and gives -1 after slotCount tries. With firstSlot 4 and slotCount
	 * 3, starting from 5 it tries 6, 4, 5.
	 */
	public int nextSlot(int slotIndex)
	{
		int index = slotIndex;
		int tries = 0;
		
		if( (index < firstSlot) || (index >= slotCount + firstSlot))
			index = firstSlot - 1;
		
		while(true)
		{			
			// Because tries is checked before the index advances, at most slotCount candidates are
			// examined before -1.
			if(tries++ >= slotCount)
				return -1;
			
			if(++index >= slotCount + firstSlot)
				index = firstSlot;

			if( (board.units[index].state == 70) || (board.units[index].actionPoints != board.units[index].actionPointsAtHp()) )
				continue;

			
			break;
		}

		return index;
	}

	/**
	 * Puts src, or the next ready unit if src is in state 70, at firstSlot. The rest then form a
	 * nearest-neighbour chain: each following slot gets the live unit closest to the one before
	 * it. With A first, B at distance 5 and C at 2, C takes the second slot and B is then measured
	 * from C.
	 */
	public void sortSlots(int src)
	{
		Unit swap;

		if(board.units[src].state == 70)
			src = nextSlot(src);

		if(src < 0)
			return;

		if(src != firstSlot)
		{
			swap = board.units[firstSlot];
			board.units[firstSlot] = board.units[src];
			board.units[src] = swap;
			src = firstSlot;
		}
		
		for(int i = firstSlot; i < firstSlot + slotCount - 1; i++)
		{
			int bestDist = Integer.MAX_VALUE;
			int bestIdx =-1;
			
			for(int j=i + 1; j<firstSlot + slotCount; j++)
				if(board.units[j].state != 70)
				{
					int dist = board.units[i].minDistanceTo(board.units[j]);
					if(dist < bestDist)
					{
						bestDist = dist;
						bestIdx = j;
					}
				}
	
			// Only units in state 70 remain after i, so the chain stops and they stay behind it.
			if(bestIdx < 0)
				break;

			// A swap keeps every unit inside the range, and the displaced unit is considered again
			// on the next pass.
			swap = board.units[i + 1];
			board.units[i + 1] = board.units[bestIdx];
			board.units[bestIdx] = swap;
		}
	}

	public void tapAt(int col, int row)
	{
		// sel is null without a selection, but clickResult returns 0 to 4 and 6 only when selected
		// is set, so every case that uses sel has it.
		Unit sel = null;

		if(selected >= 0)
			sel = board.units[selected];
		
		int sidx = board.unitIndexAt(col, row);
		Unit target = null;
		
		if(sidx >= 0)
			target = board.units[sidx];

		switch(clickResult(col, row))
		{
			case 2://move
			{
				beginMove();
				sel.turnTowards(col, row);
				break;
			}
			case 3://movePress
			{
				beginMove();
				int destCol = col;
				int destRow = row;

				// Multi-cell units path to the footprint cell chosen in clickResult, not to the
				// tapped cell.
				if(sel.size >= 2)
				{
					destCol = board.pixelToTileX(board.footprintX);
					destRow = board.pixelToTileY(board.footprintY);
				}
				
				board.startPath(destCol, destRow);
				sel.startMove(0, board.path, board.pathLength);
				break;
			}
			case 4: //onAttack
			{
				beginMove();
				// The attack target is the hovered unit that clickResult tested, not the unit at
				// the tapped cell.
				target = board.units[board.hoverUnit];
				board.setupMenuForTarget(board.weaponMenu, sel, target);
				board.sizeUnitMenu(board.weaponMenu);
				board.weaponMenu.resetFocus();
				board.setState(47);
				break;
			}
			case 5: //gotoUnit
			{
				if(sidx >= 0)
					select(sidx);
				break;
			}
		 	case 6: //fireAtCell
		 	{
					board.setupMenuForUnit(board.weaponMenu, sel, targetCol, targetRow);
					board.sizeUnitMenu(board.weaponMenu);				
					board.weaponMenu.resetFocus();
					board.setState(47);
				
				break;		
			}
			case 0: //stopAct
			{
				setState(10);
				board.planNextMove();
				break;
			}
			case 1: //select
			{
				advance();
				board.planNextMove();
				break;
			}
		}
	}

	public boolean isFinished()
	{
		return false;
	}
	
	/**
	 * sortSlots moves the chosen unit to firstSlot, so that index, not slot, is selected.
	 */
	public void select(int slot)
	{
		board.resetGrids();
		sortSlots(slot);
		selected = firstSlot;
		if(selected >= 0)
			board.fillReach(selected);
		board.planNextMove();
	}

	/**
	 * Returns true when every unit in range is in state 70 or has no action points; an empty range
	 * also gives true.
	 */
	public boolean allSlotsDone()
	{
		int slot = firstSlot;
		int end = firstSlot + slotCount;

		while(slot < end)
		{
			Unit unit = board.units[slot];
			if( (unit.state != 70) && (unit.actionPoints > 0) )
				return false;

			slot++;
		}
		return true;
	}
	
	public void advance()
	{
		// nextSlot can wrap back to the current unit when it is the only ready one, which also
		// leads to state 10.
		int next = nextSlot(selected);
		if( (next == -1) || (next == selected) )
			setState(10); //select
		else
			setState(20); //activeMove
	}

	/**
	 * Resets every unit on the board up to unitCount, not only this side's range.
	 */
	public void resetTurns()
	{
		int i = board.unitCount - 1;

		while(i >= 0)
		{
			board.units[i].resetTurn();
			i +=-1;
		}
	}

	public int pickNext()
	{
		pressed = false;
		if(!allSlotsDone())
		{
			if(selected < 0)
				sortSlots(firstSlot);			
			else
				sortSlots(selected);

			selected = firstSlot;
			board.resetGrids();

			int next = nextSlot(selected);
			// If the front unit has already spent points and another unit at full points exists,
			// that one is taken instead.
			if((board.units[selected].actionPoints < board.units[selected].actionPointsAtHp()) && (next >= 0))
				selected = next;

			if(board.units[selected].state != 70)
			{
				board.fillReach(selected);
				board.placeCursor(board.units[selected].pixelX, board.units[selected].pixelY, board.tileWidth);
				board.resetViewOrigin();
				advance();																		
			}
		}
		else
			selected = -1;

		return selected;
	}

	public void applyMenuChoice(int weaponSlot)
	{
		// clickResult is evaluated again at the kept target; only codes 4 and 6 act, and any other
		// result is ignored.
		int clickRes=clickResult(targetCol, targetRow);
		
		switch(clickRes)
		{
			case 4:	//onAttack
			{
				applyAttack(weaponSlot, board.units[board.hoverUnit]);
				break;
			}
			case 6:
			{
				board.units[selected].fireAtCell(weaponSlot, board.findCell(targetCol, targetRow));
				break;
			}
		}
	}

	public void applyAttack(int weaponSlot, Unit defender)
	{
		Unit attacker = board.units[selected];
		
		attacker.attack(weaponSlot, defender);

			// The other side learns of each attack through onAttacked; this class's own version
			// does nothing.
			getOther().onAttacked(defender, attacker);
	}

	public void onAction(int code)
	{
		// Codes 0 and 70 never start waiting; any other code does, but only from 10, 20 or 35.
		if( (code != 0) && (code != 70) && ((state == 10) || (state == 20) || (state == 35) ) )
			beginMove();

		if( (selected >= 0) && ( (code == 10) || (code == 200) || (code == 140) ))
			board.placeCursor(board.units[selected].pixelX, board.units[selected].pixelY, board.tileWidth);
	}

	/**
	 * Swaps the unit objects while each slot keeps its team: if a has team 0 and b has team 1, the
	 * unit moved into a gets team 0.
	 */
	public void swapSlots(int a, int b)
	{
		Unit unitA = board.units[a];
		int teamA = board.units[a].team;
		int teamB = board.units[b].team;
		
		board.units[a] = board.units[b];
		board.units[a].team = teamA;
		
		board.units[b] = unitA;
		board.units[b].team = teamB;
	}

	public void beginMove()
	{
		board.cursorHighlight = 0;
		setState(30); //waitAction
	}

	public void setTarget(int col, int row)
	{
		targetCol = col;
		targetRow = row;
		// The guard keeps previousState from becoming 40 when the target changes during scrolling,
		// so state 40 still returns to the state before it.
		if(state != 40)
			setState(40);
	}

	public void setState(int newState)
	{
		previousState = state;
		state = newState;
	}

	public void autoSelect()
	{			
		int start = selected;
		
		// Without a selection, the live unit in state 0 nearest the cursor is found, and start
		// steps one back so nextSlot tries it first. If none is found, start becomes -2, which
		// nextSlot treats as out of range and starts from firstSlot.
		if(start < 0)
		{
			int bestDist = Integer.MAX_VALUE;
			for(int i=firstSlot; i<firstSlot + slotCount; i++)
				if((board.units[i].state != 70)
					 && (board.units[i].state == 0))
				{
					int dist = board.units[i].distanceToPoint(board.cursorX, board.cursorY);
					if(dist < bestDist)
					{
						bestDist = dist;
						start = i;
					}
				}
	
		start--;
		} 
		else if(start >= 0)
		{
			// A selected unit out of action points goes back to state 0 before the search moves
			// on.
			if((board.units[start].actionPoints <= 0))
				board.units[start].setState(0);
		}
					

		board.resetGrids();
		
		selected = nextSlot(start);
		board.fillReach(selected);
		board.planNextMove();
		board.cursorHighlight = 1;
		// Entering state 40 scrolls the view to the newly selected unit.
		setTarget(board.units[selected].gridX, board.units[selected].gridY);

	}

	public void save(DataOutputStream dos) throws Exception
	{
		// Written in the order load reads; previousState, pressed, the kinds, stepCount and flags
		// are not stored.
		dos.writeInt(firstSlot);
		dos.writeInt(slotCount);
		dos.writeInt(selected);
		dos.writeInt(targetCol);
		dos.writeInt(targetRow);
		dos.writeInt(state);
	}

	public void load(DataInputStream dis) throws Exception
	{
		firstSlot = dis.readInt();
		slotCount = dis.readInt();
		selected = dis.readInt();
		targetCol = dis.readInt();
		targetRow = dis.readInt();
		state = dis.readInt();
	}
}
