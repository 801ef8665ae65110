/*
 * Answers the music question with yes and checks that the answer is saved as 1 in slot 3, then
 * waits for a level to scroll and spawn enemies.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void musicAnswerIsSavedAndALevelRuns()
	{
		GameCanvas canvas = Host.start();
		Host.answer(Host.LEFT_SOFT);
		Host.waitFor(() -> canvas.introTimer == 0);
		assertTrue(canvas.engine.soundEnabled);
		assertEquals(1, new HighScoreTable().getRawScore(3));

		GameScene level = Host.level();
		int row = level.level.tileRow;
		Host.waitFor(() -> level.level.tileRow < row && level.enemyCount > 0);
	}
}
