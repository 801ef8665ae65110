package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import billing.OperatorBilling;

/**
 * The store that owns and sells the locked planes and stages. The purchase table holds planes 0..2
 * as entries 0..2 and stages 0..4 as entries 3..7.
 */
public final class GameConfig implements CommandListener
{
	public static String priceLabel = "\uff1a2\u5143";
	// While a store screen covers the canvas, the level holds its menu key and its death sequence.
	public static boolean suspended;
	/**
	 * One flag per purchase table entry, indexed as in the class comment; an index outside 0..7
	 * throws.
	 */
	private static boolean[] owned = new boolean[8];

	private Display display;
	private Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
	private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
	private Form purchase;
	private List menu;
	private int[] menuEntries;
	private int entry;

	public GameConfig(Display display, Displayable previousScreen)
	{
		this.display = display;
	}

	/**
	 * Reads the purchase table. A fresh record store owns plane 0 and stage 0 only.
	 */
	public static void init()
	{
		SaveStore save = new SaveStore();
		save.open("GameConfig");
		// A fresh store gets the table seeded as record 1, so record 1 always exists after this.
		if (save.getRecordCount() == 0)
			save.addRecord("10010000");
		// A record shorter than eight characters makes charAt throw; a null read leaves every
		// entry locked.
		String table = save.readRecord(1);
		save.close();
		for (int i = 0; i < 8; i++)
			owned[i] = table != null && table.charAt(i) == '1';
	}

	public final boolean isOwned(int entry)
	{
		return owned[entry];
	}

	/**
	 * Takes the table entry, not the plane number; planes 0..2 are entries 0..2.
	 */
	public final void buyPlane(int entry)
	{
		buy(entry);
	}

	/**
	 * Takes the table entry, so a caller passes the stage number plus 3.
	 */
	public final void buyStage(int entry)
	{
		buy(entry);
	}

	/**
	 * Lists the entries not yet owned; choosing one goes to its purchase.
	 */
	public final void openMenu()
	{
		menu = new List("\u5546\u5e97", List.IMPLICIT);
		// Maps a list position to its table entry. append returns the new position, so owned
		// entries leave no gaps: with 0 and 3 owned, position 0 is entry 1.
		menuEntries = new int[8];
		for (int i = 0; i < 8; i++)
			if (!owned[i])
				menuEntries[menu.append(itemName(i), null)] = i;
		show(menu, backCommand);
	}

	public final void showGameOver()
	{
		show(new Form("\u6e38\u620f\u7ed3\u675f"), okCommand);
	}

	private void buy(int entry)
	{
		// commandAction unlocks whatever entry was last shown here.
		this.entry = entry;
		purchase = new Form("\u8d2d\u4e70");
		purchase.append(itemName(entry) + priceLabel);
		purchase.addCommand(backCommand);
		show(purchase, okCommand);
	}

	private void show(Displayable screen, Command command)
	{
		// Set before the screen changes, so the level holds from the moment the store covers it.
		suspended = true;
		screen.addCommand(command);
		screen.setCommandListener(this);
		display.setCurrent(screen);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (d == menu && c == List.SELECT_COMMAND)
		{
			buy(menuEntries[menu.getSelectedIndex()]);
			// The menu hands over to the purchase form, so suspended stays true.
			return;
		}
		// Only a paid answer from the operator's billing unlocks the entry.
		if (d == purchase && c == okCommand && OperatorBilling.charge(itemName(entry), priceLabel))
		{
			owned[entry] = true;
			// The whole table is rebuilt from owned and written over record 1.
			String table = "";
			for (int i = 0; i < 8; i++)
				table += owned[i] ? "1" : "0";
			SaveStore save = new SaveStore();
			save.open("GameConfig");
			save.writeRecord(1, table);
			save.close();
		}
		// Back, an unpaid OK and the game-over OK all end here and return to the canvas.
		suspended = false;
		display.setCurrent(GameMidlet.gameCanvas);
	}

	private static String itemName(int entry)
	{
		// Needs GameMidlet.gameCanvas set; entries 3..7 read stageNames 0..4.
		if (entry < 3)
			return GameMidlet.gameCanvas.planeNames[entry];
		return GameMidlet.gameCanvas.stageNames[entry - 3];
	}
}
