/*
 * Checks what each start-menu choice builds: choice 1 a one-player game against an AiController,
 * with units split into consecutive team ranges and a ticking game thread; choice 3 a plain second
 * human side; choices 0 and 2 the computer's roll bonus; and choice 4 a help page that scrolls one
 * line per key and goes back to the list on FIRE.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameTestBase
{
	@Test
	public void onePlayerGameIsSetUpAndTicks() throws Exception
	{
		choose(1);
		waitFor(() -> GameMIDlet.display.getCurrent() == game);
		synchronized(game)
		{
			assertTrue(game.players[1] instanceof AiController);
			assertEquals(1, game.difficulty);
			assertFalse(game.multiplayer);
			// Consecutive ranges, team by team, with team 2 last up to unitCount.
			int next = 0;
			for(int team=0; team<3; team++)
			{
				SlotGroup side = game.players[team];
				assertEquals(next, side.firstSlot);
				for(int i=side.firstSlot; i<side.firstSlot + side.slotCount; i++)
					assertEquals(team, game.units[i].team);
				next += side.slotCount;
			}
			// Together the three ranges cover every slot up to unitCount, with none left outside.
			assertEquals(game.unitCount, next);
			assertEquals(0, game.turn);
			assertTrue(game.players[0].selected >= 0);
		}
		// The game thread ticks: an explosion runs out by itself.
		final int effect = game.spawnExplosion(0, 0, false);
		// The test never changes this cell itself, so only the game thread can end the wait.
		waitFor(() -> game.effects[effect][2] != 2);
	}

	@Test
	public void twoPlayerGameHasASecondHumanSide()
	{
		choose(3);
		// This is read without waiting, because the flag is already set when commandAction
		// returns.
		assertTrue(game.multiplayer);
		assertSame(SlotGroup.class, game.players[1].getClass());
	}

	@Test
	public void onlyTheEasiestComputerRollsLower()
	{
		choose(0);
		assertEquals(-1, game.players[1].getRollBonus());
		assertEquals(0, game.players[0].getRollBonus());
		choose(2);
		assertEquals(0, game.players[1].getRollBonus());
	}

	@Test
	public void helpPageScrollsAndGoesBack() throws Exception
	{
		choose(4);
		assertEquals(90, game.state);
		waitFor(() -> GameMIDlet.display.getCurrent() == game);
		press(Canvas.DOWN);
		assertEquals(1, game.text.getScrollPos());
		press(Canvas.UP);
		assertEquals(0, game.text.getScrollPos());
		press(Canvas.FIRE);
		assertNotEquals(90, game.state);
		waitFor(() -> GameMIDlet.display.getCurrent() == game.choice);
	}
}
