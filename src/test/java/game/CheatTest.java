/*
 * Types one digit code on the title menu, which opens stage 5, then a second code during play,
 * which shows the cheat message and keeps energy topped up.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest
{
	@Test
	public void titleCodeStartsTheBonusStageAndPlayCodeRefillsEnergy()
	{
		GameCanvas canvas = Host.title();
		canvas.state = 0;
		Host.keys("46284628");
		Host.waitFor(() -> canvas.levelActive && canvas.levelScreen != null && canvas.levelScreen.loaded);
		GameScene level = canvas.levelScreen;
		assertEquals(5, level.stage);

		Host.keys("248668425");
		assertTrue(level.cheatMsgTimer > 0);
		// Energy is dropped to 1 so the wait shows it climbing back to maxEnergy.
		level.energy = 1;
		Host.waitFor(() -> level.energy == level.maxEnergy);
	}
}
