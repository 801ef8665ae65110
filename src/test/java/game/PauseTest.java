/*
 * Checks that a pause stops map scrolling, shown by tileRow staying put for 300 ms. Also checks
 * that the store menu from the right soft key keeps the level paused after the store hands the
 * display back, until the right soft key resumes it.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PauseTest
{
	@Test
	public void leftSoftPausesOncePerPressAndRightSoftResumes()
	{
		GameCanvas canvas = Host.start();
		GameScene level = Host.level();
		canvas.keyPressed(Host.LEFT_SOFT);
		Host.waitFor(() -> level.paused);
		// a second press while the key is still held neither resumes nor ends the level
		canvas.keyPressed(Host.LEFT_SOFT);
		Host.pause(300);
		canvas.keyReleased(Host.LEFT_SOFT);
		assertTrue(level.paused);
		assertTrue(canvas.levelActive);

		int row = level.level.tileRow;
		Host.pause(300);
		assertEquals(row, level.level.tileRow);
		Host.press(Host.RIGHT_SOFT);
		assertFalse(level.paused);

		// The first press pauses and the second, made from the pause, leaves the level for the
		// title.
		Host.press(Host.LEFT_SOFT);
		Host.press(Host.LEFT_SOFT);
		Host.waitFor(() -> !canvas.levelActive && canvas.title && canvas.state == 0);
	}

	@Test
	public void storeMenuHoldsTheLevelUntilResumed() throws Exception
	{
		GameScene level = Host.level();
		Host.press(Host.RIGHT_SOFT);
		assertTrue(Host.screen() instanceof List);
		Host.waitFor(() -> level.paused);
		int row = level.level.tileRow;
		Host.pause(300);
		assertEquals(row, level.level.tileRow);

		// the first entry not yet owned, plane 1, goes to its purchase
		Host.command(0, List.SELECT_COMMAND);
		assertTrue(Host.screen() instanceof Form);
		// Backing out of the purchase clears suspended and buys nothing, but the level stays
		// paused.
		Host.command(Command.BACK, null);
		assertFalse(GameConfig.suspended);
		assertFalse(GameCanvas.store.isOwned(1));
		assertTrue(level.paused);
		Host.press(Host.RIGHT_SOFT);
		// tileRow falls as the map scrolls, so a smaller row shows the level running again.
		Host.waitFor(() -> level.level.tileRow < row);
	}
}
