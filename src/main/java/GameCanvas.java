import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The board: map, cursor and view, reach and paths, effects, turns, the weapon menu, the help page
 * and saving. Board states are 0 start choice, 10 play, 47 weapon menu and 90 help page.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
	private static GameCanvas instance;
	static Random random = new Random();

	// Squared pixel limits of range band 0, band 1, and the greatest range.
	public static int[] rangeLimits = { 2049, 16384, 82945 };

	// Terrain per tile: 0 rock (can't be entered), 1 rough (step cost 2), 2 open (step cost 1).
	private static final String[] mapTerrain = {
		"222222222222",
		"222212222122",
		"222222222222",
		"220222222212",
		"222222002222",
		"211222002222",
		"222222222222",
		"222222221122",
		"222002221122",
		"222002222222",
		"222222222002",
		"221222222002",
		"222222222222",
		"222222112222",
		"222222222222",
		"222222222222" };

	// Starting units, team by team: col, row, type, direction, team, the computer's plan state.
	private static final int[][] mapUnits = {
		{ 2, 11, 0, 2, 0, 0 }, { 4, 12, 1, 2, 0, 0 }, { 9, 12, 2, 2, 0, 0 }, { 6, 12, 4, 2, 0, 0 }, { 1, 13, 5, 2, 0, 0 },
		{ 2, 4, 0, 6, 1, 2 }, { 5, 3, 3, 6, 1, 2 }, { 9, 5, 1, 6, 1, 2 }, { 7, 1, 7, 6, 1, 2 }, { 1, 1, 6, 6, 1, 1 },
		{ 6, 6, 7, 0, 2, 0 } };

	// Objects: kind, col, row, standing, and 1 for cover that the computer's side never shoots.
	private static final int[][] mapCells = {
		{ 0, 3, 6, 1, 0 }, { 1, 8, 9, 1, 0 }, { 0, 10, 7, 1, 0 }, { 1, 4, 10, 1, 0 }, { 0, 1, 8, 1, 0 }, { 1, 4, 2, 1, 1 } };

	private static final String fontChars = "0123456789-ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:!?'()/+";
	private static final int helpRow = 19;
	private static final int[] teamColors = { 0x3060FF, 0xE03030, 0xA0A0A0 };
	private static final int[] terrainColors = { 0x707070, 0x306A30, 0x78A848 };
	private static final int[] cellColors = { 0x8A5A2A, 0x3A3A3A };

	public int tileWidth = 32;
	public int tileHeight = 32;
	public int mapCols = mapTerrain[0].length();
	public int mapRows = mapTerrain.length;

	public Unit[] units;
	public int unitCount;
	public SlotGroup[] players;
	public int turn;
	public int difficulty;
	public boolean multiplayer;
	public int animIndex;
	public int state;
	private boolean paused;
	private int unitIds;
	private int ticks;

	public int[][] cells;
	public long[][] effects = new long[8][5];

	public int cursorX;
	public int cursorY;
	public int footprintX;
	public int footprintY;
	public int hoverUnit = -1;
	public int cursorHighlight;
	public boolean blinkOn;
	public int rangeBand;
	public int scrollX;
	public int scrollY;
	private short keyMask;
	private short prevMoveKeys;

	private byte[][] reach = new byte[mapRows][mapCols];
	private byte[][] cameFrom = new byte[mapRows][mapCols];
	private byte[][] steps = new byte[mapRows][mapCols];
	private int floodCol;
	private int floodRow;
	private Unit floodUnit;
	public int[][] path = new int[15][3];
	public int pathLength = -1;

	public RingCursor weaponMenu = new RingCursor(6, 0);
	public TileSheet text;
	private Image frames;
	List choice;

	public GameCanvas()
	{
		instance = this;
		setFullScreenMode(true);

		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int cw = font.charWidth('W');
		int ch = font.getHeight();
		// Placeholder sheets: the font sheet holds the phone's own glyphs, and each sprite frame is
		// a flat shade.
		Image sheet = Image.createImage(16*cw, 3*ch);
		Graphics g = sheet.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 16*cw, 3*ch);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		for(int i=0; i<fontChars.length(); i++)
			g.drawChar(fontChars.charAt(i), i%16*cw, i/16*ch, Graphics.TOP | Graphics.LEFT);

		frames = Image.createImage(128, 64);
		g = frames.getGraphics();
		for(int i=0; i<128; i++)
		{
			int v = 96 + i*5%160;
			g.setColor(v, v, v);
			g.fillRect(i%16*8, i/16*8, 8, 8);
		}

		try
		{
			text = new TileSheet("/text.bin", sheet, 16);
			text.loadRows(0, text.entryCount);
		}
		catch(Exception e)
		{
			throw new RuntimeException("text.bin: " + e);
		}

		choice = new List("Tactics", List.IMPLICIT, new String[] { "1 player, easy", "1 player, normal", "1 player, hard", "2 players", "Help" }, null);
		choice.setCommandListener(this);
	}

	public static GameCanvas getInstance() { return instance; }

	public static int sign(int v) { return v > 0 ? 1 : (v < 0 ? -1 : 0); }
	public static int sqrtInt(int v) { return (int)Math.sqrt(v); }
	public static int randomInt(int n) { return random.nextInt(n); }
	public static int rollDie() { return 1 + randomInt(6); }

	public static int distanceBand(int squaredDistance)
	{
		if(squaredDistance < rangeLimits[0])
			return 0;
		if(squaredDistance < rangeLimits[1])
			return 1;
		return 2;
	}

	public void startThread()
	{
		GameMIDlet.show(choice);
		new Thread(this).start();
	}

	public void run()
	{
		while(true)
		{
			tick();
			repaint();
			try
			{
				Thread.sleep(40);
			}
			catch(InterruptedException e) {}
		}
	}

	/**
	 * The start choice: one player at difficulty 0 to 2, two players, or the help page.
	 */
	public synchronized void commandAction(Command c, Displayable d)
	{
		int index = choice.getSelectedIndex();
		if(index == 4)
		{
			text.layoutRows(helpRow, getWidth() - 8, getHeight() - 8);
			text.setScroll(0);
			state = 90;
		}
		else
			newGame(index % 3, index == 3);
		GameMIDlet.show(this);
	}

	public void newGame(int difficulty, boolean twoPlayers)
	{
		this.difficulty = difficulty;
		multiplayer = twoPlayers;
		unitIds = 0;
		turn = 0;
		scrollX = 0;
		scrollY = 0;

		units = new Unit[48];
		for(int i=0; i<units.length; i++)
			units[i] = new Unit();

		players = new SlotGroup[3];
		players[0] = new SlotGroup();
		players[1] = twoPlayers ? new SlotGroup() : new AiController();
		players[2] = new SlotGroup();

		int first = 0;
		for(int team=0; team<3; team++)
		{
			int count = 0;
			for(int i=0; i<mapUnits.length; i++)
				if(mapUnits[i][4] == team)
					count++;
			players[team].setup(first, count, (byte)team, (byte)team);
			first += count;
		}

		unitCount = mapUnits.length;
		for(int i=0; i<unitCount; i++)
		{
			int[] u = mapUnits[i];
			units[i].init(u[0], u[1], u[2], u[3], (byte)u[4], nextUnitId());
			if(players[u[4]] instanceof AiController)
				((AiController)players[u[4]]).unitStates[i - players[u[4]].firstSlot] = u[5];
		}

		cells = new int[mapCells.length][5];
		for(int i=0; i<cells.length; i++)
			System.arraycopy(mapCells[i], 0, cells[i], 0, 5);
		for(int i=0; i<effects.length; i++)
			effects[i][2] = 0;

		resetGrids();
		state = 10;
		advanceTurn();
	}

	public byte nextUnitId() { return (byte)unitIds++; }

	/**
	 * One tick of play: every side updates, the side not on turn too, since its units take hits.
	 */
	public synchronized void tick()
	{
		if((players == null) || (state == 90) || paused)
			return;
		ticks++;

		for(int i=0; i<3; i++)
			players[i].update();

		for(int i=0; i<effects.length; i++)
			if((effects[i][2] == 2) && (--effects[i][3] <= 0))
				effects[i][2] = 0;

		findHover();

		SlotGroup side = players[turn];
		if((state == 10) && isIdle(side) && side.allSlotsDone())
			advanceTurn();
	}

	// A human side waiting for the player's keys.
	private boolean isIdle(SlotGroup side)
	{
		return !(side instanceof AiController) && ((side.state == 10) || (side.state == 20));
	}

	/**
	 * The side on turn selects its next unit; when it has none, the other side takes the turn,
	 * and a new round restores everyone's points. A side with nothing to move is passed over.
	 */
	public void advanceTurn()
	{
		for(int tries=0; (players[turn].pickNext() < 0) && (tries < 3); tries++)
			passTurn();
	}

	private void passTurn()
	{
		turn = 1 - turn;
		if(turn == 0)
			players[0].resetTurns();
	}

	protected synchronized void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);

		if(state == 90)
		{
			if(action == UP)
				text.scrollBackward(1);
			else if(action == DOWN)
				text.scrollForward(1);
			else if(action == FIRE)
			{
				state = 0;
				GameMIDlet.show(choice);
			}
		}
		else if(state == 47)
		{
			if((action == UP) || (action == DOWN))
				weaponMenu.moveFocus(action == UP);
			else if(action == FIRE)
			{
				state = 10;
				players[turn].applyMenuChoice(weaponMenu.focus);
			}
			else if(action == GAME_C)
				state = 10;
		}
		else if(state == 10)
		{
			SlotGroup side = players[turn];
			if((action == GAME_B) && isIdle(side) && (side.nextSlot(side.selected) >= 0))
				side.autoSelect();
			else if((action == GAME_D) && isIdle(side))
			{
				passTurn();
				advanceTurn();
			}
			else
			{
				keyMask |= keyBit(action);
				handOnKeys();
			}
		}
	}

	protected synchronized void keyReleased(int keyCode)
	{
		keyMask &= ~keyBit(getGameAction(keyCode));
		if(state == 10)
			handOnKeys();
	}

	private void handOnKeys()
	{
		findHover();
		players[turn].handleKey(keyMask);
		players[turn].forwardKey(keyMask);
	}

	// Bits 1 up, 2 down, 4 left, 8 right, 0x10 fire and 0x40 for the computer's instant moves.
	private static short keyBit(int action)
	{
		switch(action)
		{
			case UP: return 1;
			case DOWN: return 2;
			case LEFT: return 4;
			case RIGHT: return 8;
			case FIRE: return 0x10;
			case GAME_A: return 0x40;
		}
		return 0;
	}

	public void setState(int newState) { state = newState; }

	public int tileToPixelX(int col) { return col*tileWidth; }
	public int tileToPixelY(int row) { return row*tileHeight; }
	public int pixelToTileX(int px) { return px/tileWidth; }
	public int pixelToTileY(int py) { return py/tileHeight; }

	public byte terrainAt(int x, int y)
	{
		if((x < 0) || (y < 0) || (x >= mapCols) || (y >= mapRows))
			return -1;
		return (byte)(mapTerrain[y].charAt(x) - '0');
	}

	/**
	 * The unit's whole footprint stands on terrain that can be entered.
	 */
	public boolean canMoveTo(Unit unit, int x, int y)
	{
		for(int i=0; i<unit.size; i++)
			for(int j=0; j<unit.size; j++)
				if(terrainAt(x + i, y + j) <= 0)
					return false;
		return true;
	}

	/**
	 * The step cost of the footprint's top-left tile, or 2000 where the unit can't enter. With
	 * occupancy, other living units and standing objects under the footprint block it too.
	 */
	public int pathCost(Unit unit, int x, int y, boolean occupancy)
	{
		if(!canMoveTo(unit, x, y) || (occupancy && !players[unit.team].canPlaceUnit(unit, x, y)))
			return 2000;
		return 3 - terrainAt(x, y);
	}

	/**
	 * A larger unit pays for the roughest tile under its footprint.
	 */
	public int adjustedCost(Unit unit, int cost, int x, int y)
	{
		for(int i=0; i<unit.size; i++)
			for(int j=0; j<unit.size; j++)
				if(cost < 3 - terrainAt(x + i, y + j))
					cost = 3 - terrainAt(x + i, y + j);
		return cost;
	}

	public int findCell(int x, int y)
	{
		for(int i=0; i<cells.length; i++)
			if((cells[i][1] == x) && (cells[i][2] == y))
				return i;
		return -1;
	}

	public boolean isOccupied(int i) { return cells[i][3] != 0; }
	public boolean isEmptySlot(int i) { return (i < 0) || !isOccupied(i); }

	public void resetCell(int i)
	{
		cells[i][3] = 0;
		spawnExplosion(tileToPixelX(cells[i][1]), tileToPixelY(cells[i][2]), false);
	}

	public int unitIndexAt(int x, int y)
	{
		for(int i=0; i<unitCount; i++)
			if((units[i].state != 70) && units[i].occupies(x, y))
				return i;
		return -1;
	}

	public Unit unitAt(int x, int y)
	{
		int i = unitIndexAt(x, y);
		return i < 0 ? null : units[i];
	}

	public int indexOfUnitId(int unitId)
	{
		for(int i=0; i<unitCount; i++)
			if(units[i].unitId == unitId)
				return i;
		return -1;
	}

	/**
	 * Moves the cursor one tile for each direction bit that was not down before.
	 */
	public void updateMoveKeys(short keys)
	{
		int fresh = keys & ~prevMoveKeys;
		int col = pixelToTileX(cursorX);
		int row = pixelToTileY(cursorY);

		if((fresh & 4) != 0) col--;
		if((fresh & 8) != 0) col++;
		if((fresh & 1) != 0) row--;
		if((fresh & 2) != 0) row++;

		col = Math.max(0, Math.min(mapCols - 1, col));
		row = Math.max(0, Math.min(mapRows - 1, row));
		placeCursor(tileToPixelX(col), tileToPixelY(row), tileWidth);
		planNextMove();
	}

	// The unit under the cursor, found again since sortSlots reorders units.
	private void findHover()
	{
		hoverUnit = unitIndexAt(pixelToTileX(cursorX), pixelToTileY(cursorY));
	}

	public void setPrevMoveKeys(short keys) { prevMoveKeys = keys; }

	/**
	 * Puts the cursor on a point and scrolls the view until the point is at least margin inside
	 * it. footprintX, footprintY is the cursor kept where a 2x2 footprint fits on the map.
	 */
	public void placeCursor(int px, int py, int margin)
	{
		cursorX = px;
		cursorY = py;
		footprintX = Math.min(px, tileToPixelX(mapCols - 2));
		footprintY = Math.min(py, tileToPixelY(mapRows - 2));
		findHover();

		if(px - margin < scrollX)
			scrollX = px - margin;
		if(px + tileWidth + margin > scrollX + getWidth())
			scrollX = px + tileWidth + margin - getWidth();
		if(py - margin < scrollY)
			scrollY = py - margin;
		if(py + tileHeight + margin > scrollY + getHeight())
			scrollY = py + tileHeight + margin - getHeight();

		scrollX = Math.max(0, Math.min(tileToPixelX(mapCols) - getWidth(), scrollX));
		scrollY = Math.max(0, Math.min(tileToPixelY(mapRows) - getHeight(), scrollY));
	}

	/**
	 * Carries the cursor, and the view with it, speed pixels toward a tile. True on arrival.
	 */
	public boolean stepToward(int col, int row, int speed)
	{
		int dx = tileToPixelX(col) - cursorX;
		int dy = tileToPixelY(row) - cursorY;
		placeCursor(cursorX + sign(dx)*Math.min(speed, Math.abs(dx)), cursorY + sign(dy)*Math.min(speed, Math.abs(dy)), tileWidth);
		return (cursorX == tileToPixelX(col)) && (cursorY == tileToPixelY(row));
	}

	public void snapToGrid()
	{
		placeCursor(tileToPixelX(pixelToTileX(cursorX)), tileToPixelY(pixelToTileY(cursorY)), 0);
	}

	public void resetViewOrigin()
	{
		scrollX -= scrollX%tileWidth;
		scrollY -= scrollY%tileHeight;
	}

	public void resetGrids()
	{
		for(int y=0; y<mapRows; y++)
			for(int x=0; x<mapCols; x++)
				reach[y][x] = -1;
		floodUnit = null;
		pathLength = -1;
	}

	/**
	 * Marks every tile the unit at index can reach with the action points it would have left
	 * there, in at most 14 steps, so that a path fits its 15 rows.
	 */
	public void fillReach(int index)
	{
		Unit unit = units[index];
		resetGrids();
		floodUnit = unit;
		floodCol = unit.gridX;
		floodRow = unit.gridY;
		reach[floodRow][floodCol] = (byte)unit.actionPoints;
		steps[floodRow][floodCol] = 0;

		boolean changed = true;
		while(changed)
		{
			changed = false;
			for(int y=0; y<mapRows; y++)
				for(int x=0; x<mapCols; x++)
				{
					if((reach[y][x] < 0) || (steps[y][x] >= 14))
						continue;
					for(int dir=0; dir<8; dir+=2)
					{
						int nx = x + Unit.directionOffsets[dir][0];
						int ny = y + Unit.directionOffsets[dir][1];
						int left = reach[y][x] - adjustedCost(unit, pathCost(unit, nx, ny, true), nx, ny);
						if((left >= 0) && (left > reach[ny][nx]))
						{
							reach[ny][nx] = (byte)left;
							cameFrom[ny][nx] = (byte)dir;
							steps[ny][nx] = (byte)(steps[y][x] + 1);
							changed = true;
						}
					}
				}
		}
	}

	public byte reachAt(int x, int y)
	{
		if(terrainAt(x, y) < 0)
			return -1;
		return reach[y][x];
	}

	/**
	 * Fills path with {x, y, points left} from the goal at row 0 back to the reached unit's
	 * own tile at row pathLength; pathLength is -1 where the goal can't be reached.
	 */
	public void startPath(int x, int y)
	{
		pathLength = -1;
		if((floodUnit == null) || (reachAt(x, y) < 0))
			return;

		int n = 0;
		while(true)
		{
			path[n][0] = x;
			path[n][1] = y;
			path[n][2] = reach[y][x];
			if((x == floodCol) && (y == floodRow))
				break;
			int dir = cameFrom[y][x];
			x -= Unit.directionOffsets[dir][0];
			y -= Unit.directionOffsets[dir][1];
			// A tile whose way in was bettered later can lie on a longer chain than a route holds.
			if(++n == path.length)
				return;
		}
		pathLength = n;
	}

	/**
	 * The path preview from the reached unit to the cursor's tile, or to footprintX, footprintY
	 * for a 2x2 unit.
	 */
	public void planNextMove()
	{
		pathLength = -1;
		if(floodUnit == null)
			return;
		if(floodUnit.size > 1)
			startPath(pixelToTileX(footprintX), pixelToTileY(footprintY));
		else
			startPath(pixelToTileX(cursorX), pixelToTileY(cursorY));
	}

	/**
	 * The free cells are the slots sel can use on target now: usable normal weapons with the
	 * target in range, and the special slot that canAttack found.
	 */
	public void setupMenuForTarget(RingCursor menu, Unit sel, Unit target)
	{
		boolean inRange = sel.isInRangeOf(target);
		for(int i=0; i<menu.size; i++)
		{
			boolean usable = sel.isSlotUsable(i) && ((i < sel.weaponCount) ? inRange : (i == sel.attackSlot));
			setMenuCell(menu, i, !usable);
		}
	}

	public void setupMenuForUnit(RingCursor menu, Unit sel, int col, int row)
	{
		boolean inRange = sel.isTileInRange(col, row);
		for(int i=0; i<menu.size; i++)
			setMenuCell(menu, i, !((i < sel.weaponCount) && sel.isSlotUsable(i) && inRange));
	}

	// setOccupied flips freeCount, so only a cell whose value changes is set.
	private void setMenuCell(RingCursor menu, int i, boolean occupied)
	{
		if(menu.occupied[i] != occupied)
			menu.setOccupied(i, occupied);
	}

	public void sizeUnitMenu(RingCursor menu)
	{
		int fit = (getHeight() - 4*text.cellHeight)/(text.cellHeight + 4);
		menu.windowSize = Math.min(menu.size, fit);
	}

	/**
	 * Rows of effects are {x, y, 2 while running, ticks left, 1 if big}.
	 */
	public int spawnExplosion(int px, int py, boolean big)
	{
		int i = 0;
		while((i < effects.length - 1) && (effects[i][2] == 2))
			i++;
		effects[i][0] = px;
		effects[i][1] = py;
		effects[i][2] = 2;
		effects[i][3] = big ? 16 : 10;
		effects[i][4] = big ? 1 : 0;
		return i;
	}

	/**
	 * A short tone for each track, played off the game thread; a machine with no sound device
	 * stays silent.
	 */
	public void playTrack(final int track)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Manager.playTone(60 + track*2, 90, 60);
				}
				catch(Throwable t) {}
			}
		}.start();
	}

	/**
	 * One record: turn, unitCount, the units, the sides, then the cursor and view. With no game,
	 * the record is dropped so that a resume finds none. The board stands still until restored.
	 */
	public synchronized void saveState()
	{
		try
		{
			if(players == null)
			{
				RecordStore.deleteRecordStore("game");
				return;
			}
			paused = true;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			dos.writeInt(turn);
			dos.writeInt(unitCount);
			for(int i=0; i<unitCount; i++)
				units[i].saveState(dos);
			for(int i=0; i<3; i++)
				players[i].save(dos);
			dos.writeInt(cursorX);
			dos.writeInt(cursorY);
			dos.writeInt(scrollX);
			dos.writeInt(scrollY);

			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("game", true);
			if(store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch(Exception e) {}
	}

	public synchronized void restoreState()
	{
		paused = false;
		try
		{
			RecordStore store = RecordStore.openRecordStore("game", false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			turn = dis.readInt();
			unitCount = dis.readInt();
			for(int i=0; i<unitCount; i++)
				units[i].loadState(dis);
			for(int i=0; i<3; i++)
				players[i].load(dis);
			int x = dis.readInt();
			int y = dis.readInt();
			scrollX = dis.readInt();
			scrollY = dis.readInt();
			placeCursor(x, y, 0);
		}
		catch(Exception e) {}
	}

	public void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);

		if(state == 90)
		{
			text.drawPage(g, 4, 4, Graphics.LEFT);
			return;
		}
		if(players == null)
			return;

		int left = scrollX/tileWidth;
		int top = scrollY/tileHeight;
		int right = Math.min(mapCols - 1, (scrollX + w - 1)/tileWidth);
		int bottom = Math.min(mapRows - 1, (scrollY + h - 1)/tileHeight);

		for(int y=top; y<=bottom; y++)
			for(int x=left; x<=right; x++)
			{
				int sx = x*tileWidth - scrollX;
				int sy = y*tileHeight - scrollY;
				g.setColor(terrainColors[terrainAt(x, y)]);
				g.fillRect(sx, sy, tileWidth, tileHeight);
				if(reach[y][x] >= 0)
				{
					g.setColor(0xE0E0A0);
					g.drawRect(sx + 1, sy + 1, tileWidth - 3, tileHeight - 3);
				}
				int cell = findCell(x, y);
				if(cell >= 0)
				{
					g.setColor(cellColors[cells[cell][0]]);
					if(isOccupied(cell))
						g.fillRect(sx + 6, sy + 6, tileWidth - 12, tileHeight - 12);
					else
						g.fillRect(sx + 10, sy + 20, tileWidth - 20, 4);
				}
			}

		g.setColor(0xFFE040);
		for(int i=0; i<=pathLength; i++)
			g.fillRect(path[i][0]*tileWidth - scrollX + 13, path[i][1]*tileHeight - scrollY + 13, 6, 6);

		for(int i=0; i<unitCount; i++)
			if(units[i].isInRect(left, top, right, bottom))
				drawUnit(g, units[i]);

		for(int i=0; i<effects.length; i++)
			if(effects[i][2] == 2)
			{
				int r = (int)((effects[i][4] + 1)*(20 - effects[i][3]));
				g.setColor(0xFF9020);
				g.fillArc((int)effects[i][0] - scrollX + (int)(effects[i][4] + 1)*16 - r, (int)effects[i][1] - scrollY + (int)(effects[i][4] + 1)*16 - r, 2*r, 2*r, 0, 360);
			}

		// The game thread may change the selection while this draws.
		int selected = players[turn].selected;
		if(!blinkOn || ((ticks & 4) == 0))
		{
			int size = 1;
			if((selected >= 0) && (units[selected].size > 1))
				size = 2;
			g.setColor(cursorHighlight != 0 ? 0xFFFF00 : 0xFFFFFF);
			g.drawRect(cursorX - scrollX, cursorY - scrollY, size*tileWidth - 1, size*tileHeight - 1);
		}

		g.setColor(teamColors[turn]);
		g.fillRect(0, 0, w, 3);
		if(selected >= 0)
		{
			text.drawNumber(g, units[selected].hp, 2, 5, 0);
			text.drawNumber(g, units[selected].actionPoints, w - 2, 5, 8);
			g.setClip(0, 0, w, h);
			if(state == 47)
				drawMenu(g, units[selected], w, h);
		}
	}

	/**
	 * The body, overlay, extra and weapon frames over the team's colour, a facing mark, the shot
	 * and the hit number.
	 */
	private void drawUnit(Graphics g, Unit u)
	{
		int x = u.pixelX - scrollX;
		int y = u.pixelY - scrollY;
		int span = u.size*tileWidth;
		int cx = x + span/2;
		int cy = y + span/2;

		if(u.state == 70)
		{
			g.setColor(0x202020);
			g.drawRect(x + 4, y + 4, span - 9, span - 9);
			return;
		}

		g.setColor(teamColors[u.team]);
		g.fillRect(x + 2, y + 2, span - 4, span - 4);
		drawFrame(g, u.getBodyFrame(), cx - 4, cy - 4);
		drawFrame(g, u.getOverlayFrame(), x + 3, y + 3);
		if(u.size > 1)
		{
			drawFrame(g, u.getExtraFrame(), x + span - 11, y + 3);
			drawFrame(g, u.getWeaponFrame(), x + 3, y + span - 11);
		}
		g.setColor(0xFFFFFF);
		g.drawLine(cx, cy, cx + Unit.directionOffsets[u.facing][0]*span/3, cy + Unit.directionOffsets[u.facing][1]*span/3);

		g.setColor(0xFFFF80);
		if(u.active)
		{
			if((u.animMode == 1) || (u.animMode == 2))
				g.fillRect((u.projX >> 2) - scrollX - 2, (u.projY >> 2) - scrollY - 2, 5, 5);
			else
				g.fillRect(u.projX - scrollX - 3, u.projY - scrollY - 3, 7, 7);
		}
		if((u.animMode == 1) && (u.timer == 1))
			g.fillArc(u.aimX - scrollX - 3*u.animFrame, u.aimY - scrollY - 3*u.animFrame, 6*u.animFrame, 6*u.animFrame, 0, 360);

		if(u.state == 50)
		{
			int nw = text.numberWidth(u.resultIndex);
			int ny = y - u.projY;
			g.setColor((u.hitFlags & 4) != 0 ? 0x606060 : ((u.hitFlags & 1) != 0 ? 0xC00000 : ((u.hitFlags & 2) != 0 ? 0xC08000 : 0)));
			g.fillRect(cx - nw/2 - 2, ny - 2, nw + 4, text.cellHeight + 4);
			text.drawNumber(g, u.resultIndex, cx, ny, 1);
			g.setClip(0, 0, getWidth(), getHeight());
		}
	}

	private void drawFrame(Graphics g, int frame, int x, int y)
	{
		g.setClip(x, y, 8, 8);
		g.drawImage(frames, x - frame%16*8, y - frame/16*8, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * RingCursor's window of the free slots, from firstFree, with the focus marked, and the range
	 * band beside the cursor.
	 */
	private void drawMenu(Graphics g, Unit sel, int w, int h)
	{
		int rowHeight = text.cellHeight + 4;
		int rows = Math.min(weaponMenu.windowSize, weaponMenu.freeCount);
		int y = h - (rows + 1)*rowHeight;

		text.drawNumber(g, rangeBand, cursorX - scrollX + tileWidth + 2, cursorY - scrollY, 0);
		g.setClip(0, 0, w, h);
		g.setColor(0x102040);
		g.fillRect(4, y - 4, w - 8, rows*rowHeight + 8);

		for(int i=weaponMenu.firstFree, shown=0; (i < weaponMenu.size) && (shown < rows); i++)
		{
			if(weaponMenu.occupied[i])
				continue;
			if(i == weaponMenu.focus)
			{
				g.setColor(0x4060A0);
				g.fillRect(6, y - 2, w - 12, rowHeight);
			}
			text.drawRow(g, sel.getSlotWeapon(i), 10, y, 0);
			g.setClip(0, 0, w, h);
			y += rowHeight;
			shown++;
		}
	}
}
