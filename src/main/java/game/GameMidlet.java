/*
 * Creates the game canvas on first start, makes it current and builds the store object that
 * GameCanvas reads through its static field. newGame either exits the application or replaces the
 * canvas with a fresh one.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
	public static GameCanvas gameCanvas;
	public static Display display;
	public static Displayable previousScreen;
	public static GameMidlet instance;
	public boolean ready;
    public static String language = null;
	
	public GameMidlet()
	{
		instance=this;
		ready=false;
		// Falls back to en when the application property is absent.
		String langProperty = this.getAppProperty("gamelet-Language");
        if(langProperty == null)
                        langProperty = "en";
         language = langProperty;
	}

	public void startApp()
	{
		if (gameCanvas==null)
		{
			previousScreen=Display.getDisplay(this).getCurrent();
			gameCanvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(gameCanvas);
			display=Display.getDisplay(this);
			GameCanvas.store=new GameConfig(display,previousScreen);
		}
	}
	public void destroyApp(boolean unconditional) {
		return;
	}
	public void pauseApp(){}
	
	public final void newGame()
	{
		// While ready is false the application is destroyed and nothing is rebuilt.
		if (!ready)
		{
			this.destroyApp(false);
			this.notifyDestroyed();
			return;
		}
		gameCanvas=null;
		previousScreen=null;
		int i;
		for (i=0;i<100;i++)
			System.gc();
		previousScreen=Display.getDisplay(this).getCurrent();
		gameCanvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
	public final void openUrl(String url){
		
        try {
            // The request result is only printed; a missing connection is logged, not rethrown.
            boolean b =this.platformRequest(url);
            System.out.println(b);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }

	}
}
