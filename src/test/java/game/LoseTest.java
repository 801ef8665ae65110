/*
 * Drains energy, then fuel, then energy again in one level. Each loss must cost a life and refill
 * what was lost, and the last loss must open the game-over form, whose OK returns to the title.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class LoseTest
{
	@Test
	public void emptyEnergyOrFuelCostsALifeAndTheLastEndsTheGame() throws Exception
	{
		GameCanvas canvas = Host.start();
		GameScene level = Host.level();
		Host.waitFor(() -> !level.scrollingIn);
		// The map is cut into fifths and position counts the fifths scrolled from the bottom; with
		// mapHeight 100 and tileRow 65, fifth is 20 and position is 35 / 20 = 1.
		int fifth = level.level.mapHeight / 5;
		int position = (level.level.mapHeight - level.level.tileRow) / fifth;
		level.energy = 0;
		Host.waitFor(() -> level.lives == 2);
		assertEquals(level.maxEnergy, level.energy);
		// the view restarts with its bottom at the start of the fifth of the map the ship was lost in
		int bottom = (level.level.tileRow * 22 + level.level.offsetY + 208 + 22) / 22;
		assertEquals(level.level.mapHeight - position * fifth, bottom, 1);

		level.fuel = 0;
		Host.waitFor(() -> level.lives == 1);
		assertTrue(level.fuel > level.maxFuel - 20);

		level.energy = 0;
		// With no lives left the level stays active behind the game-over form until OK is fired.
		Host.waitFor(() -> GameConfig.suspended);
		assertEquals(0, level.lives);
		assertTrue(canvas.levelActive);
		Host.command(Command.OK, null);
		Host.waitFor(() -> !canvas.levelActive && canvas.title && canvas.state == 0);
	}
}
