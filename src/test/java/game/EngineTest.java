package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EngineTest
{
	/** An engine as GameCanvas builds it, with the text table loaded. */
	private static Engine engine()
	{
		Host.start();
		Engine engine = new Engine(176, 208, 2);
		engine.setLocale("en");
		return engine;
	}

	/** Left, top, right and bottom of what was drawn on a 176x208 white image. */
	private static int[] ink(Image image)
	{
		// Row-major pixels: index i is x = i % 176, y = i / 176.
		int[] rgb = new int[176 * 208];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		// Starts inverted, so an image with no ink keeps left 176 and right -1.
		int[] box = { 176, 208, -1, -1 };
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) != 0xffffff)
			{
				box[0] = Math.min(box[0], i % 176);
				box[1] = Math.min(box[1], i / 176);
				box[2] = Math.max(box[2], i % 176);
				box[3] = Math.max(box[3], i / 176);
			}
		return box;
	}

	@Test
	public void textIsDrawnAtItsPointWhateverTheClip()
	{
		Engine engine = engine();
		Image image = Image.createImage(176, 208);
		Graphics g = image.getGraphics();
		// the clip a sprite frame leaves behind, as the HUD's score sprite does
		g.setClip(135, 4, 8, 8);
		engine.drawText(g, 100, 120, "Cheatmode on");
		int[] box = ink(image);
		// The text must start within 4 px of x and stay inside one line below y, so the clip
		// changes nothing.
		assertTrue(box[0] >= 100 && box[0] < 104);
		assertTrue(box[1] >= 120 && box[3] < 120 + engine.lineHeights[0]);
	}

	@Test
	public void endingLinesStackInsideTheScreenAndAlignedTextEndsInIt()
	{
		Engine engine = engine();
		int lineHeight = engine.lineHeights[engine.currentIndex];
		assertTrue(lineHeight > 0);
		int[][] boxes = new int[2][];
		for (int line = 0; line < 2; line++)
		{
			Image image = Image.createImage(176, 208);
			engine.drawAligned(image.getGraphics(), 0, line * lineHeight, 265 + line, 2);
			boxes[line] = ink(image);
			// The ink's centre must lie within 3 px of 88, half the 176 px width.
			assertEquals(88, (boxes[line][0] + boxes[line][2]) / 2, 3);
		}
		// Each line stays in its own band of lineHeight pixels.
		assertTrue(boxes[0][3] < lineHeight && boxes[1][1] >= lineHeight && boxes[1][3] < 2 * lineHeight);

		Image image = Image.createImage(176, 208);
		Graphics g = image.getGraphics();
		engine.drawAligned(g, -1, -1, 57, 40);
		int[] box = ink(image);
		// With -1 for both coordinates the text must end in the last 10 columns and fit in the
		// bottom line.
		assertTrue(box[2] > 165 && box[2] < 176);
		assertTrue(box[1] >= 208 - 1 - lineHeight && box[3] < 208);
	}

	@Test
	public void pausingASlotWithNoPlayerStopsNothing()
	{
		// a phone that plays no MIDI leaves the music slot without a player
		Engine engine = engine();
		engine.startPlayer(0);
		// Passes as long as neither call throws.
		engine.pauseSound();
	}

	@Test
	public void namePickerTypesWithTheHostKeys()
	{
		Engine engine = engine();
		LetterPicker picker = new LetterPicker(176, 208, 10, 55, 206 - 40, 160, 40, 170, engine, 3);
		int[] keys = { Host.RIGHT, Host.FIRE, '8', Host.FIRE, -8, Host.UP, Host.UP, Host.LEFT, Host.LEFT };
		for (int i = 0; i < keys.length; i++)
		{
			engine.onKey(keys[i]);
			// Every key but the last must leave the picker taking input.
			assertTrue(picker.handleInput());
			if (i == 3)
				assertEquals("BI", engine.text);
		}
		assertEquals("B", engine.text);
		// fire on the double-width cell ends the entry
		engine.onKey(Host.FIRE);
		assertFalse(picker.handleInput());
	}
}
