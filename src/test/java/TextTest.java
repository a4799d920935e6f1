/*
 * Checks how TileSheet.layoutRows breaks a text row into lines and how the help page scrolls, then
 * paints a board frame during play.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Row 1 of the text resource is "SNIPER RIFLE"; row 19, the help page, has 12 lines.
 */
public class TextTest extends GameTestBase
{
	@Test
	public void aRunWrapsAsAWholeAtTheWidth()
	{
		TileSheet text = game.text;
		// At 8 cells, SNIPER and its space fill one line and RIFLE moves whole to the next, giving
		// 2.
		text.layoutRows(1, 8*text.cellWidth, 100);
		assertEquals(2, text.getPageCount());
	}

	@Test
	public void aRunWiderThanALineIsCut()
	{
		TileSheet text = game.text;
		// SNIP / ER_ / RIFL / E
		text.layoutRows(1, 4*text.cellWidth, 100);
		assertEquals(4, text.getPageCount());
	}

	@Test
	public void everyLineBreakEndsALineAndTheLastPageIsFull()
	{
		TileSheet text = game.text;
		text.layoutRows(19, 1000, 3*text.cellHeight);
		assertEquals(12, text.getPageCount());
		// Scrolling past the end stops at 9, so the last view shows 3 full lines rather than
		// fewer.
		text.scrollForward(100);
		assertEquals(12 - 3, text.getScrollPos());
		text.scrollBackward(100);
		assertEquals(0, text.getScrollPos());
	}

	@Test
	public void theBoardWithMenuAndHitNumberPaints() throws Exception
	{
		choose(1);
		waitIdle();
		place(0, 2, 7);
		cursorTo(2, 4);
		press(Canvas.FIRE);
		Image screen = Image.createImage(game.getWidth(), game.getHeight());
		synchronized(game)
		{
			unit(5).showHit(12, 1);
			game.paint(screen.getGraphics());
		}
		assertEquals(47, game.state);
	}
}
