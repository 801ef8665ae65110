/*
 * Loads the bundled resources through Engine and TileScroller and checks their layout: the English
 * text table, and each of the five stage maps with its entity list and tile set.
 */
package game;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

public class ResourcesTest
{
	/**
	 * The timeout bounds the locale scans, which must stop at the end of the file when a section
	 * is missing.
	 */
	@Test(timeout = 20000)
	public void textTableHoldsEveryEntryOnItsOwnLine()
	{
		Host.start();
		Engine engine = new Engine(176, 208, 2);
		engine.setLocale("en");
		for (int i = 0; i <= 304; i++)
		{
			String entry = engine.translations[i];
			assertTrue("entry " + i, entry != null && entry.length() > 0 && entry.indexOf('\r') < 0 && entry.indexOf('\n') < 0);
		}
		// The English section fills entries 0 to 304 and nothing past them.
		assertNull(engine.translations[305]);
		// a locale with no section in the file ends the scan at the end of the file
		engine.setLocale("fr");
	}

	@Test
	public void mapsAndTileSetsFollowTheFormat() throws Exception
	{
		TileScroller scroller = new TileScroller(176, 208, 22, Host.start());
		for (int stage = 0; stage < 5; stage++)
		{
			scroller.loadLevel(stage);
			scroller.loadTiles(stage);
			assertEquals(8, scroller.mapWidth);
			assertTrue(scroller.mapHeight >= 11 && scroller.mapHeight <= 225);
			InputStream file = getClass().getResourceAsStream("/level/" + stage + ".m1b");
			int length = 0;
			while (file.read() >= 0)
				length++;
			// The file length is 4 bytes, plus 8 per map row, plus 2, plus 3 per entity; with
			// mapHeight 100 and 20 entities that is 4 + 800 + 2 + 60 = 866.
			assertEquals(4 + 8 * scroller.mapHeight + 2 + 3 * scroller.entityCount, length);
			assertTrue(scroller.entityCount > 0);
			for (int event = 0; event < scroller.entityCount; event++)
			{
				int column = scroller.entities[event * 3], row = scroller.entities[event * 3 + 1];
				int type = scroller.entities[event * 3 + 2] + 1;
				assertTrue(column < 8 && row < scroller.mapHeight);
				// entities[event * 3 - 2] is the previous entity's row, so the rows must never
				// decrease.
				assertTrue(event == 0 || row >= scroller.entities[event * 3 - 2]);
				assertTrue((type >= 1 && type <= 44) || (type >= 49 && type <= 54));
			}
		}
		// the bonus stage paints every cell with tile 18 of this set
		assertTrue(scroller.tileSetColumns * (scroller.tiles[4].getHeight() / 22) >= 19);
	}
}
