/*
 * Drives a fresh one-player game through key presses and checks cursor clamping, view scrolling,
 * unit selection, and walking by reach and path, reading GameCanvas fields directly.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BoardTest extends GameTestBase
{
	@Before
	public void newGame() throws Exception
	{
		choose(1);
		waitIdle();
	}

	@Test
	public void cursorStepsATileAKeyStaysOnTheMapAndTheViewFollows()
	{
		// Tile (3, 11) holds no unit; ids count up from 0, so indexOfUnitId(-1) is -1, the value
		// findHover leaves there.
		cursorTo(2, 11);
		press(Canvas.RIGHT);
		assertEquals(3, game.pixelToTileX(game.cursorX));
		assertEquals(game.indexOfUnitId(-1), game.hoverUnit);
		// Three presses reach column 0 and updateMoveKeys clamps the rest.
		for(int i=0; i<6; i++)
			press(Canvas.LEFT);
		assertEquals(0, game.cursorX);
		cursorTo(0, 15);
		press(Canvas.DOWN);
		assertEquals(15, game.pixelToTileY(game.cursorY));
		// Row 15 is the last of 16; placeCursor's 32-pixel margin asks for 544 - height, clamped
		// to 512 - height.
		assertEquals(16*32 - game.getHeight(), game.scrollY);
		cursorTo(4, 12);
		// Ids follow mapUnits order, so (4, 12) holds id 1.
		assertEquals(game.indexOfUnitId(1), game.hoverUnit);
		cursorTo(4, 0);
		assertEquals(0, game.scrollY);
	}

	@Test
	public void turnStartSelectsTheFirstUnitAndFireSelectsAnother() throws Exception
	{
		Unit first = selected();
		assertEquals(0, first.unitId);
		// fillReach seeds the unit's own tile with all its points.
		assertEquals(first.actionPoints, game.reachAt(first.gridX, first.gridY));
		assertTrue(game.reachAt(first.gridX, first.gridY - 1) >= 0);

		cursorTo(4, 12);
		press(Canvas.FIRE);
		assertEquals(1, selected().unitId);
		// Fire on the selected unit stops it, and again selects it.
		assertEquals(20, game.players[0].state);
		press(Canvas.FIRE);
		assertEquals(10, game.players[0].state);
		press(Canvas.FIRE);
		assertEquals(20, game.players[0].state);

		press(Canvas.GAME_B);
		waitIdle();
		assertTrue(selected().unitId != 1);
		assertEquals(selected().gridX, game.pixelToTileX(game.cursorX));
	}

	@Test
	public void fireOnAReachableTileWalksThereSpendingPoints() throws Exception
	{
		Unit u = selected();
		cursorTo(2, 8);
		// Rows 10, 9 and 8 of column 2 are open at one point each; path runs from the goal at row
		// 0 to the unit at row 3.
		assertEquals(3, game.pathLength);
		press(Canvas.FIRE);
		waitIdle();
		assertEquals(2, u.gridX);
		assertEquals(8, u.gridY);
		assertEquals(7 - 3, u.actionPoints);
		assertEquals(2, u.facing);
	}

	@Test
	public void aLargeUnitMovesToTheCursorTile() throws Exception
	{
		cursorTo(6, 12);
		press(Canvas.FIRE);
		Unit big = selected();
		assertEquals(2, big.size);
		// planNextMove uses footprintX, footprintY for a 2x2 unit, equal to the cursor here since
		// column 6 is below mapCols - 2.
		cursorTo(6, 10);
		press(Canvas.FIRE);
		waitIdle();
		assertEquals(6, big.gridX);
		assertEquals(10, big.gridY);
	}

	@Test
	public void rockAndTilesBeyondReachOnlyTurnTheUnit() throws Exception
	{
		Unit u = selected();
		// (3, 8) is rock, (11, 11) lies beyond the unit's 7 points, to its right.
		int[][] goals = { { 3, 8 }, { 11, 11 } };
		for(int i=0; i<goals.length; i++)
		{
			cursorTo(goals[i][0], goals[i][1]);
			assertEquals(-1, game.reachAt(goals[i][0], goals[i][1]));
			assertEquals(-1, game.pathLength);
			press(Canvas.FIRE);
			waitIdle();
			assertEquals(2, u.gridX);
			assertEquals(11, u.gridY);
			assertEquals(7, u.actionPoints);
		}
		assertEquals(0, u.facing);
	}

	@Test
	public void aPointFarOffOnOneAxisIsOffScreen()
	{
		Unit u = selected();
		game.scrollX = 0;
		game.scrollY = 0;
		// With the view at the origin, one axis out of view is enough.
		assertTrue(u.isOffScreen(10, 300));
		assertTrue(u.isOffScreen(200, 10));
		assertFalse(u.isOffScreen(10, 10));
	}
}
