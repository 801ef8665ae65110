package game;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts game.GameMidlet in MicroEmulator's headless host, once per test JVM, and plays keys into
 * its canvas as the host does.
 */
final class Host
{
	/**
	 * Key codes as the host sends them; number keys are sent as their characters, such as '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * The music question comes once per JVM, so only the first title() answers it.
	 */
	static boolean answered;
	// What the game asked of the host: "platformRequest URL" and "notifyDestroyed".
	static final Vector requests = new Vector();

	static GameCanvas start()
	{
		// The midlet starts once per JVM; later tests get it in whatever state the last one left.
		if (GameMidlet.gameCanvas == null)
		{
			// The rms option keeps record stores in memory.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "game.GameMidlet" });
			final MicroEmulator host = MIDletBridge.getMicroEmulator();
			// Two calls are recorded instead of passed on, so a test can check them and the midlet
			// stays up for later tests.
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Host.class.getClassLoader(),
					new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
						if (method.getName().equals("platformRequest"))
							requests.addElement("platformRequest " + args[0]);
						else if (method.getName().equals("notifyDestroyed"))
							requests.addElement("notifyDestroyed");
						else
							return method.invoke(host, args);
						// Recorded calls answer true where a boolean is expected, else null.
						return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}));
		}
		// Checked on every call, since the engine and scroller are set after the canvas exists.
		waitFor(() -> GameMidlet.gameCanvas.engine != null && GameMidlet.gameCanvas.scroller != null);
		return GameMidlet.gameCanvas;
	}

	/** Starts the game, answering the music question with music off, and leaves it on the title. */
	static GameCanvas title()
	{
		GameCanvas canvas = start();
		if (!answered)
			answer(RIGHT_SOFT);
		// A test may leave a level running; the first left soft pauses it, the second leaves it.
		if (canvas.levelActive)
		{
			// pause, then leave the level
			waitFor(() -> canvas.levelScreen.loaded);
			press(LEFT_SOFT);
			press(LEFT_SOFT);
		}
		waitFor(() -> canvas.introTimer == 0 && canvas.title && canvas.state <= 4);
		return canvas;
	}

	/** Answers the music question that the first paints arm. */
	static void answer(int softKey)
	{
		waitFor(() -> !GameMidlet.gameCanvas.firstPaint);
		press(softKey);
		answered = true;
	}

	/** From the title menu through Start, plane 0 and stage 0 into a running level. */
	static GameScene level()
	{
		GameCanvas canvas = title();
		// Forced to 0 so the first fire picks the top row, whatever row was left.
		canvas.state = 0;
		press(FIRE);
		waitFor(() -> canvas.state == 5);
		press(FIRE);
		waitFor(() -> canvas.state == 6);
		press(FIRE);
		waitFor(() -> canvas.levelActive && canvas.levelScreen != null && canvas.levelScreen.loaded);
		return canvas.levelScreen;
	}

	static void press(int key)
	{
		GameMidlet.gameCanvas.keyPressed(key);
		// Holding 150 ms and waiting 100 ms after release lets the game loop see the press and the
		// release.
		pause(150);
		GameMidlet.gameCanvas.keyReleased(key);
		pause(100);
	}

	static void keys(String digits)
	{
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	/** The store screen on show, once the host has put it up. */
	static Displayable screen()
	{
		// suspended alone is not enough; the store screen goes up after it is set.
		waitFor(() -> GameConfig.suspended && GameMidlet.display.getCurrent() != GameMidlet.gameCanvas);
		return GameMidlet.display.getCurrent();
	}

	/** Fires the screen's command of this type, or c itself, as the host does for a soft key. */
	static void command(int type, Command c) throws Exception
	{
		Displayable screen = screen();
		// Displayable has no public getter for its commands.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(screen);
		// A given c is fired as it is, and type is then ignored.
		for (int i = 0; c == null && i < commands.size(); i++)
			if (((Command) commands.elementAt(i)).getCommandType() == type)
				c = (Command) commands.elementAt(i);
		MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess().commandAction(c, screen);
		// A command that leaves the same screen up makes this time out.
		waitFor(() -> GameMidlet.display.getCurrent() != screen);
	}

	interface Condition
	{
		boolean holds();
	}

	static void waitFor(Condition condition)
	{
		waitFor(condition, 20);
	}

	static void waitFor(Condition condition, int seconds)
	{
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			pause(20);
		}
	}

	static void pause(int millis)
	{
		try
		{
			// An interrupt is ignored, so the pause may end early.
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}
}
