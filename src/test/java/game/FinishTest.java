package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class FinishTest
{
	/** Holds the level, puts it past its boss at the top of the map as stage, and lets it go on. */
	private static void scrollOut(GameScene level, int stage)
	{
		Host.waitFor(() -> !level.scrollingIn);
		// Freezing, then waiting 200 ms, lets the running frame finish before the fields change.
		level.frozen = true;
		Host.pause(200);
		level.stage = stage;
		level.bossSpawned = true;
		level.level.scrollTo(0, 0);
		level.frozen = false;
	}

	@Test
	public void leavingAStageRecordsItAndStage4EndsInTheEndingText()
	{
		GameCanvas canvas = Host.start();
		GameScene level = Host.level();
		// the cheat refill keeps the ship alive, so no respawn brings the boss back
		level.cheatTriggered = true;
		scrollOut(level, 0);
		Host.waitFor(() -> level.stage == 1 && level.level.levelIndex == 1);
		// Raw score 0 holds the stage left plus one.
		assertEquals(1, new HighScoreTable().getRawScore(0));

		scrollOut(level, 4);
		Host.waitFor(() -> canvas.state == 40 && !canvas.levelActive);
		assertEquals(5, new HighScoreTable().getRawScore(0));
		// Up to 60 s, since the ending text runs past the default 20 s.
		Host.waitFor(() -> canvas.state == 0, 60);
	}
}
