/*
 * Checks that pausing and restarting the MIDlet brings the board back. snapshot flattens every
 * unit's id, tile, hit points, action points, team and state, followed by the turn, the first
 * side's selection and each computer slot's plan state. The tests compare that snapshot across
 * pauseApp and startApp. Between pause and start the first test spoils some of these values in
 * memory, so the snapshots can match only if startApp restores them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PauseTest extends GameTestBase
{
	private static int[] snapshot()
	{
		synchronized(game)
		{
			AiController computer = (AiController)game.players[1];
			// Seven values per unit, two for turn and selection, and one per computer slot.
			int[] values = new int[game.unitCount*7 + 2 + computer.slotCount];
			int n = 0;
			for(int i=0; i<game.unitCount; i++)
			{
				Unit u = game.units[i];
				int[] fields = { u.unitId, u.gridX, u.gridY, u.hp, u.actionPoints, u.team, u.state };
				for(int j=0; j<fields.length; j++)
					values[n++] = fields[j];
			}
			values[n++] = game.turn;
			values[n++] = game.players[0].selected;
			for(int i=0; i<computer.slotCount; i++)
				values[n++] = computer.unitStates[i];
			return values;
		}
	}

	@Test
	public void pauseThenResumeGivesTheSameBoardAndPlayGoesOn() throws Exception
	{
		choose(1);
		waitIdle();
		cursorTo(2, 8);
		press(Canvas.FIRE);
		waitIdle();

		// The computer's unit 9 holds its ground (plan state 1) and must still do so.
		int[] saved = snapshot();
		GameMIDlet.instance.pauseApp();
		// What a phone may lose while paused.
		synchronized(game)
		{
			unit(0).setPixelPosition(0, 0);
			unit(5).hp = 1;
			game.turn = 1;
			((AiController)game.players[1]).unitStates[0] = 5;
		}
		GameMIDlet.instance.startApp();
		assertArrayEquals(saved, snapshot());

		cursorTo(2, 10);
		press(Canvas.FIRE);
		waitIdle();
		assertEquals(10, unit(0).gridY);
	}

	@Test
	public void aResumeWithNoRecordLeavesTheGameAsItIs() throws Exception
	{
		choose(1);
		waitIdle();
		try
		{
			// This throws when no record exists, and that case is ignored.
			RecordStore.deleteRecordStore("game");
		}
		catch(Exception none) {}
		cursorTo(2, 10);
		int[] before = snapshot();
		GameMIDlet.instance.resumeNeeded = true;
		GameMIDlet.instance.startApp();
		assertArrayEquals(before, snapshot());
		press(Canvas.FIRE);
		waitIdle();
		assertEquals(10, unit(0).gridY);
	}
}
