/*
 * Walks the title menu, states 0 to 4, starting from the music-off answer that Host.title gives.
 * Covers where the selection bar sits when music is unsupported, wrapping at both ends, the music
 * toggle and its saved flag, credits, the platform request and exit.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleTest
{
	@Test
	public void menuWrapsTogglesMusicOpensCreditsAndAddressAndExits()
	{
		GameCanvas canvas = Host.title();
		// the question was answered off
		assertFalse(canvas.engine.soundEnabled);
		assertEquals(0, new HighScoreTable().getRawScore(3));
		assertTrue(canvas.engine.musicSupported);

		// with no music the rows after its entry move up one, and so does the bar
		canvas.engine.musicSupported = false;
		canvas.state = 3;
		Image image = Image.createImage(176, 208);
		canvas.paint(image.getGraphics());
		canvas.engine.musicSupported = true;
		int[] bar = new int[1], below = new int[1];
		// Rows are 20 px apart from y 61. At x 170, the middle of row 2 must read white and the
		// middle of row 3 must not.
		image.getRGB(bar, 0, 1, 170, 61 + 2 * 20 + 10, 1, 1);
		image.getRGB(below, 0, 1, 170, 61 + 3 * 20 + 10, 1, 1);
		assertEquals(0xffffff, bar[0] & 0xffffff);
		assertTrue((below[0] & 0xffffff) != 0xffffff);

		canvas.state = 0;
		Host.press(Host.UP);
		// UP from entry 0 wraps to exit, state 4, and DOWN wraps back to 0.
		assertEquals(4, canvas.state);
		Host.press(Host.DOWN);
		assertEquals(0, canvas.state);

		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		assertEquals(2, canvas.state);
		Host.press(Host.FIRE);
		assertTrue(canvas.engine.soundEnabled);
		// The toggle turns sound on and saves 1 in slot 3.
		assertEquals(1, new HighScoreTable().getRawScore(3));

		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		// FIRE on credits enters state 21 and FIRE there returns to 3; on a second visit the right
		// soft key also returns to 3.
		assertEquals(21, canvas.state);
		Host.press(Host.FIRE);
		assertEquals(3, canvas.state);
		Host.press(Host.FIRE);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(3, canvas.state);

		canvas.state = 1;
		Host.press(Host.FIRE);
		assertTrue(Host.requests.contains("platformRequest moregames.example"));

		// From state 1, two UPs wrap through 0 to exit, state 4, whose FIRE asks the host to
		// destroy the MIDlet.
		Host.press(Host.UP);
		Host.press(Host.UP);
		assertEquals(4, canvas.state);
		Host.press(Host.FIRE);
		Host.waitFor(() -> Host.requests.contains("notifyDestroyed"));
	}
}
