/*
 * Covers the purchase table and the plane and stage pickers on the title. A fresh record store
 * owns plane 0 and stage 0. An unpaid purchase leaves its entry locked in memory and after init
 * re-reads the store. A paid purchase stays owned. Planes are entries 0 to 2 and stages are
 * entries 3 to 7, so stage 2 is entry 5.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import billing.OperatorBilling;

public class StoreTest
{
	@Test
	public void freshTableOwnsPlaneZeroAndStageZeroOnly() throws Exception
	{
		Host.start();
		// With the record store deleted, init writes the default table.
		RecordStore.deleteRecordStore("GameConfig");
		GameConfig.init();
		for (int entry = 0; entry < 8; entry++)
			assertEquals(entry == 0 || entry == 3, GameCanvas.store.isOwned(entry));
	}

	@Test
	public void planesSwapAndAnUnpaidPlaneStaysLocked() throws Exception
	{
		GameCanvas canvas = Host.title();
		canvas.state = 0;
		Host.press(Host.FIRE);
		assertEquals(5, canvas.state);
		Host.press(Host.RIGHT);
		// Each press animates the planes; planeMoving must clear before the next press or before
		// selectedPlane is read.
		Host.waitFor(() -> !canvas.planeMoving);
		assertEquals(2, GameCanvas.selectedPlane);
		Host.press(Host.LEFT);
		Host.waitFor(() -> !canvas.planeMoving);
		Host.press(Host.LEFT);
		Host.waitFor(() -> !canvas.planeMoving);
		assertEquals(1, GameCanvas.selectedPlane);

		// Plane 1 is locked, so FIRE opens its purchase form. OK with an unpaid answer leaves it
		// locked, and re-reading the store shows nothing was written.
		Host.press(Host.FIRE);
		assertTrue(Host.screen() instanceof Form);
		Host.command(Command.OK, null);
		assertFalse(GameCanvas.store.isOwned(1));
		GameConfig.init();
		assertFalse(GameCanvas.store.isOwned(1));
		assertEquals(5, canvas.state);

		Host.press(Host.RIGHT);
		Host.waitFor(() -> !canvas.planeMoving);
		Host.press(Host.FIRE);
		assertEquals(6, canvas.state);
		// Each right soft press steps back one screen: from the stage picker to the plane picker,
		// then to the title menu.
		Host.press(Host.RIGHT_SOFT);
		assertEquals(5, canvas.state);
		Host.press(Host.RIGHT_SOFT);
		assertEquals(0, canvas.state);
	}

	@Test
	public void stagesWrapALockedStageStaysLockedAndStageZeroStarts() throws Exception
	{
		GameCanvas canvas = Host.title();
		canvas.state = 0;
		GameCanvas.selectedPlane = 0;
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		assertEquals(6, canvas.state);
		Host.press(Host.UP);
		// UP from stage 0 wraps to the last cursor, 4, and two DOWNs wrap through 0 to 1.
		assertEquals(4, canvas.shopCursor);
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		assertEquals(1, canvas.shopCursor);
		Host.press(Host.FIRE);
		// Stage 1 is locked, so FIRE opens its purchase; backing out leaves entry 4 locked.
		Host.command(Command.BACK, null);
		assertFalse(GameCanvas.store.isOwned(4));

		Host.press(Host.UP);
		Host.press(Host.FIRE);
		Host.waitFor(() -> canvas.levelActive && canvas.levelScreen != null);
		assertEquals(0, canvas.levelScreen.stage);
	}

	@Test
	public void aPaidStageIsOwnedForGood() throws Exception
	{
		GameCanvas canvas = Host.title();
		// The billing answer is static, so the finally block resets it and deletes the record
		// store, so later tests start from a fresh table.
		OperatorBilling.setPaid(true);
		try
		{
			canvas.state = 0;
			GameCanvas.selectedPlane = 0;
			Host.press(Host.FIRE);
			Host.press(Host.FIRE);
			// Cursor 2 is stage 2, which is entry 5 in the purchase table.
			canvas.shopCursor = 2;
			Host.press(Host.FIRE);
			Host.command(Command.OK, null);
			assertTrue(GameCanvas.store.isOwned(5));
			GameConfig.init();
			assertTrue(GameCanvas.store.isOwned(5));
		}
		finally
		{
			OperatorBilling.setPaid(false);
			RecordStore.deleteRecordStore("GameConfig");
			GameConfig.init();
			canvas.state = 0;
		}
	}
}
