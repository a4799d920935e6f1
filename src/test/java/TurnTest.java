/*
 * Checks how turns pass: GAME_D ends the turn of the side on turn, and playComputerTurn keeps
 * pressing GAME_A until turn is 0 again, then waits for keys. The tests cover a computer turn that
 * changes the board and restores points, a hit computer unit switching its plan to its attacker,
 * skipping a side that is done or has no living unit, a side with points partly spent, and two
 * human players sharing the same keys.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TurnTest extends GameTestBase
{
	// Waits out the computer's turn, pressing 1 so that its units act at once.
	private static void playComputerTurn() throws Exception
	{
		// The loop is capped at 1500 tries of 20 ms, so a stuck turn fails in waitIdle instead of
		// hanging.
		for(int i=0; (i < 1500) && (game.turn != 0); i++)
		{
			press(Canvas.GAME_A);
			Thread.sleep(20);
		}
		waitIdle();
	}

	@Test
	public void theComputerPlaysItsTurnAndHandsItBackWithPointsRestored() throws Exception
	{
		choose(1);
		waitIdle();
		cursorTo(2, 8);
		press(Canvas.FIRE);
		waitIdle();
		int[] before = new int[game.unitCount*2];
		for(int i=0; i<game.unitCount; i++)
		{
			// The tile is packed as gridX*100 + gridY, so (2, 8) gives 208; the value stays unique
			// while rows stay below 100.
			before[2*i] = game.units[i].gridX*100 + game.units[i].gridY;
			before[2*i + 1] = game.units[i].hp;
		}

		press(Canvas.GAME_D);
		assertEquals(1, game.turn);
		playComputerTurn();

		int changed = 0;
		for(int i=0; i<before.length/2; i++)
			if((before[2*i] != game.units[i].gridX*100 + game.units[i].gridY) || (before[2*i + 1] != game.units[i].hp))
				changed++;
		assertTrue(changed > 0);
		Unit walker = unit(0);
		assertEquals(walker.actionPointsAtHp(), walker.actionPoints);
		assertTrue(game.players[0].selected >= 0);
	}

	@Test
	public void aHitComputerUnitTurnsOnItsAttacker() throws Exception
	{
		choose(1);
		waitIdle();
		place(0, 2, 7);
		cursorTo(2, 4);
		press(Canvas.FIRE);
		press(Canvas.FIRE);
		AiController computer = (AiController)game.players[1];
		// The slot indexes the parallel arrays unitStates, targetIds and savedStates.
		int slot = computer.indexOfUnit(unit(5));
		assertEquals(13, computer.unitStates[slot]);
		assertEquals(0, computer.targetIds[slot]);
		assertEquals(2, computer.savedStates[slot][0]);
	}

	@Test
	public void aSideThatIsDoneOrHasNothingToMovePassesTheTurn() throws Exception
	{
		choose(1);
		waitIdle();
		synchronized(game)
		{
			for(int i=0; i<game.players[0].slotCount; i++)
				game.units[i].actionPoints = 0;
			SlotGroup computer = game.players[1];
			for(int i=computer.firstSlot; i<computer.firstSlot + computer.slotCount; i++)
				game.units[i].finishDeath();
		}
		// The human side is done, the computer has no living unit: a new round begins at once.
		waitFor(() -> game.units[0].actionPoints > 0);
		assertEquals(0, game.turn);
		assertTrue(game.players[0].selected >= 0);
	}

	@Test
	public void aSideWhoseUnitsAllHaveSomePointsSpentStillTakesItsTurn() throws Exception
	{
		choose(1);
		waitIdle();
		synchronized(game)
		{
			SlotGroup computer = game.players[1];
			for(int i=computer.firstSlot; i<computer.firstSlot + computer.slotCount; i++)
				game.units[i].actionPoints = 1;
		}
		press(Canvas.GAME_D);
		playComputerTurn();
		assertEquals(0, game.turn);
	}

	@Test
	public void twoPlayersTakeTurnsWithTheSameKeys() throws Exception
	{
		choose(3);
		waitIdle();
		press(Canvas.GAME_D);
		assertEquals(1, game.turn);
		SlotGroup second = game.players[1];
		Unit u = selected();
		assertEquals(1, u.team);
		cursorTo(u.gridX, u.gridY + 1);
		press(Canvas.FIRE);
		waitIdle();
		// Tiles are 32 pixels wide here, and the cursor follows the unit to the left edge of its
		// new column.
		assertEquals(u.gridX*32, game.cursorX);
		assertEquals(game.pixelToTileY(game.cursorY), u.gridY);
		assertTrue(u.actionPoints < u.actionPointsAtHp());

		press(Canvas.GAME_D);
		assertEquals(0, game.turn);
		assertEquals(u.actionPointsAtHp(), u.actionPoints);
		assertTrue(second.selected >= 0);
	}
}
