import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.BeforeClass;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet once in MicroEmulator without a display and plays it through its keys.
 * The game thread keeps ticking, so state is read under the canvas's lock.
 */
public abstract class GameTestBase
{
	static GameCanvas game;

	interface Condition
	{
		boolean holds();
	}

	@BeforeClass
	public static void startMidlet()
	{
		if(game == null)
		{
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
			game = GameCanvas.getInstance();
		}
	}

	@After
	public void realDice()
	{
		GameCanvas.random = new Random();
	}

	// The start choice: 0 to 2 one player at that difficulty, 3 two players, 4 help.
	static void choose(int index)
	{
		game.choice.setSelectedIndex(index, true);
		game.commandAction(List.SELECT_COMMAND, game.choice);
	}

	static void press(int action)
	{
		int key = game.getKeyCode(action);
		game.keyPressed(key);
		game.keyReleased(key);
	}

	static void cursorTo(int col, int row)
	{
		while(game.pixelToTileX(game.cursorX) != col)
			press(game.pixelToTileX(game.cursorX) < col ? Canvas.RIGHT : Canvas.LEFT);
		while(game.pixelToTileY(game.cursorY) != row)
			press(game.pixelToTileY(game.cursorY) < row ? Canvas.DOWN : Canvas.UP);
	}

	static void waitFor(Condition condition) throws InterruptedException
	{
		for(int i=0; i<1500; i++)
		{
			synchronized(game)
			{
				if(condition.holds())
					return;
			}
			Thread.sleep(20);
		}
		fail("timed out: turn " + game.turn + " board " + game.state + " sides " + game.players[0].state + " " + game.players[1].state + " " + game.players[2].state);
	}

	// The side on turn waits for keys again.
	static void waitIdle() throws InterruptedException
	{
		waitFor(() -> (game.state != 47) && ((game.players[game.turn].state == 10) || (game.players[game.turn].state == 20)));
	}

	static Unit unit(int id)
	{
		return game.units[game.indexOfUnitId(id)];
	}

	static Unit selected()
	{
		return game.units[game.players[game.turn].selected];
	}

	// Puts a unit on a tile, as a set-up for a rule that needs it there.
	static void place(int id, int col, int row)
	{
		synchronized(game)
		{
			unit(id).setPixelPosition(game.tileToPixelX(col), game.tileToPixelY(row));
			if(game.players[game.turn].selected >= 0)
				game.fillReach(game.players[game.turn].selected);
		}
	}

	// The dice give these rolls (1 to 6) in turn, then 1.
	static void dice(final int... rolls)
	{
		GameCanvas.random = new Random()
		{
			int next;

			public int nextInt(int n)
			{
				return Math.min(n, next < rolls.length ? rolls[next++] : 1) - 1;
			}
		};
	}
}
