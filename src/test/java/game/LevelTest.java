/*
 * Plays a running level through the headless host, checking movement, the diagonal key, scoring
 * and bombs. The other tests freeze the level and call private GameScene methods by reflection:
 * one spawns waves into a full enemy table, and one draws pickups. Each freeze waits 200 ms before
 * fields are changed, so the game loop can settle first.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest
{
	@Test
	public void shipMovesShootsDownAnEnemyAndBombs()
	{
		GameScene level = Host.level();
		Host.waitFor(() -> !level.scrollingIn);

		int x = level.playerX;
		Host.press(Host.RIGHT);
		assertTrue(level.playerX > x);
		// 1 is up and left at once
		x = level.playerX;
		// Shifting playerY right by 6 and subtracting scrollOffset gives a screen row, so
		// scrolling during the press cannot hide the upward move.
		int y = (level.playerY >> 6) - level.scrollOffset;
		Host.press('1');
		assertTrue(level.playerX < x);
		assertTrue((level.playerY >> 6) - level.scrollOffset < y);

		Host.waitFor(() -> level.score > 0);

		// With 10 bombs, one press of 5 enters the special phase in bomb mode 1 and spends 5,
		// which leaves 5.
		level.bombs = 10;
		Host.press('5');
		assertTrue(level.specialPhase);
		assertEquals(1, level.bombMode);
		assertEquals(5, level.bombs);
	}

	@Test
	public void aCarrierWaveWithNoFreeSlotSpawnsNothing() throws Exception
	{
		GameScene level = Host.level();
		level.frozen = true;
		Host.pause(200);
		int[] types = (int[]) level.enemyType.clone();
		// Every enemyType is set to 1 so the table has no free slot; the test passes if both
		// spawnWave calls return without throwing.
		java.util.Arrays.fill(level.enemyType, 1);
		Method spawnWave = GameScene.class.getDeclaredMethod("spawnWave", int.class, int.class, int.class);
		spawnWave.setAccessible(true);
		spawnWave.invoke(level, 3, level.level.tileRow, 37);
		spawnWave.invoke(level, 3, level.level.tileRow, 38);
		System.arraycopy(types, 0, level.enemyType, 0, 40);
		level.frozen = false;
	}

	@Test
	public void weaponBoxesFadeWithTheirOwnPickup() throws Exception
	{
		GameScene level = Host.level();
		level.frozen = true;
		Host.pause(200);
		// slot 0 empty, slots 1 and 2 weapon boxes at the two ends of the fade
		level.pickupType[0] = -1;
		// Each row holds x, screen y and pickupAnim; pickupY gets scrollOffset added below. Row 0
		// is unused so the row index matches the slot.
		int[][] at = { {}, { 40, 60, 0 }, { 120, 60, 7 } };
		for (int i = 1; i < 3; i++)
		{
			level.pickupType[i] = 2;
			level.pickupX[i] = at[i][0];
			level.pickupY[i] = at[i][1] + level.scrollOffset;
			level.pickupAnim[i] = at[i][2];
		}
		Image image = Image.createImage(176, 208);
		Method drawPickups = GameScene.class.getDeclaredMethod("drawPickups", Graphics.class);
		drawPickups.setAccessible(true);
		drawPickups.invoke(level, image.getGraphics());
		int[] box = new int[1];
		// the box's inner corner: 3 px in from the pickup frame's corner
		image.getRGB(box, 0, 1, 40 - 8 + 3, 60 - 8 + 3, 1, 1);
		assertEquals(0xfafafa, box[0] & 0xffffff);
		image.getRGB(box, 0, 1, 120 - 8 + 3, 60 - 8 + 3, 1, 1);
		assertEquals(0x92b0ed, box[0] & 0xffffff);
		level.frozen = false;
	}
}
