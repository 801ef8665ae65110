/*
 * Runs the whole game screen. A thread started by the constructor loads sprites, sounds and saved
 * scores, then loops every 50 ms over the title menus and, once a stage is picked, over a
 * GameScene until that scene reports it is over. The thread mostly changes state fields and polls
 * key flags kept by Engine. paint reads the same fields (state, title, levelActive, introTimer,
 * pendingChoice) to pick what to draw, and a few paint branches also move cursors or scroll text.
 * When the loop ends or throws, the midlet is asked for a new game.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable
{

	TileScroller scroller;
	LetterPicker messageBox;

	/**
	 * Keeps a result for the selected plane only when it beats the stored one. The argument is
	 * raised by one first, so passing 2 stores 3 if the kept value is below 3. The save table copy
	 * is written and saved at once.
	 */
	public final void recordScore(int newScore)
	{
		newScore++;
		if (newScore > highScores[selectedPlane])
		{
			this.highScores[selectedPlane] = newScore;
			saveData.scores[selectedPlane] = newScore;
			saveData.save();
		}
	}

	SpriteSheet chooseSprite;
	SpriteSheet endSprite;

	boolean saveDirty;
	public static GameConfig store;
	boolean bonusMode;
	int scrollTop;
	int scrollEnd;
	boolean ready;
	int state;
	boolean loading;
	int loadProgress;
	final static Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);


	/**
	 * loading is true only while the repaint is requested and during the 50 ms sleep, so a paint
	 * in that window draws the bar. paint maps the value onto width, so 100 gives 100*176/200 = 88
	 * px, the width of the outline.
	 */
	public final void setProgress(int val)
	{
		loading=true;
		loadProgress=val;
		repaint();
		pause(50);
		loading=false;
	}


	int paintCount;
	boolean firstPaint=true;
protected final void showNotify()
{
	repaint();
}	
/**
 * Hiding the canvas during a stage pauses it unless the stage is already ending.
 */
protected final void hideNotify()
{
	if (levelScreen!=null)
	{
		if (!levelScreen.levelEnding)
			levelScreen.paused=true;
		repaint();
	}
}

	/**
	 * Keys are forwarded only once run has created the engine; earlier presses are dropped.
	 */
	public final void keyPressed(int keycode)
	{
		if (engine!=null)
			engine.onKey(keycode);
	}
	public final void keyReleased(int keycode)
	{
		if (engine != null)
			engine.onKeyReleased(keycode);
	}
		
	

	public GameCanvas(GameMidlet parent)
	{
		super();
		setFullScreenMode(true);

		engine=null;
		ticks=0;
		levelScreen=null;
		messageBox=null;
		saveDirty=false;
		ready=false;
		scroller=null;
		menuItemsSprite=null;
		menuActive=true;
		menuScreenSprite=null;
		endSprite=null;
		running=true;
		title=true;
		levelActive=false;
		selectedPlane=0;
		planeSpeed=0;
		
		loading=false;
		highScores=new int[3];
		bonusMode=false;
		scrollTop=265;
		scrollEnd=304;
		scrollOffset=0;
		loadProgress=0;
		
		
		
		midlet = parent;
		
		GameConfig.init();
		new Thread(this).start();
	}
	/**
	 * Indexed by selectedPlane 0..2; stageNames is indexed by the stage cursor 0..4.
	 */
	String[] planeNames = { "\u730e\u864e\u6218\u673a", "\u5e7b\u5f71\u6218\u673a", "\u5929\u5802\u6218\u673a" };
	String[] planeStats = { "\u653b\u51fb:3 \u901f\u5ea6:5 \u5b50\u5f39:1", "\u653b\u51fb:4 \u901f\u5ea6:4 \u5b50\u5f39:2",
			"\u653b\u51fb:5 \u901f\u5ea6:3 \u5b50\u5f39:3" };
	String[] stageNames = { "\u6218\u573a\u4e00", "\u6218\u573a\u4e8c", "\u6218\u573a\u4e09", "\u6218\u573a\u56db",
			"\u6218\u573a\u4e94" };
	GameMidlet midlet;
	Engine engine;
	
	int ticks;
	
	GameScene levelScreen;
	
	HighScoreTable saveData;
	
	
	boolean running;

	boolean title;
	
	SpriteSheet[] planeSprites;
	SpriteSheet menuScreenSprite;
	
	/**
	 * Static, so the choice outlives a canvas replaced through newGame.
	 */
	static int selectedPlane;

	/**
	 * Plane carousel on the selection screen: position is kept in 1/64 px (shifted right by 6 when
	 * drawn), and speed and acceleration use the same units per tick.
	 */
	int planeSpeed;
	int planeAccel;
	int planeX;
	int planeY;
	boolean planeMoving;
	boolean turning;

	int[] highScores;

	/**
	 * Counts paints down from 8 after the music question; a paint with a nonzero value draws
	 * nothing else.
	 */
	int introTimer;
	
	SpriteSheet menuItemsSprite;
	boolean menuActive;
	int menuIndex;


	/**
	 * Picks one screen per call, in this order: the first-paint gate, the item menu, the loading
	 * bar, the intro countdown, nothing until run sets ready, the title sub-screens by state, and
	 * finally the active stage.
	 */
	public final void paint(Graphics g)
	{
		// the first paints only arm the music question
		if (firstPaint)
		{
			// paintCount starts at 0, so the first call only counts; the second clears firstPaint
			// and raises pendingChoice. Neither call draws anything.
			if (paintCount++ > 0)
			{
				firstPaint = false;
				pendingChoice = true;
			}
			return;
		}
		if (menuActive && menuItemsSprite != null)
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 176, 208);
			int y = 26;
			// Six entries sit 26 px apart from y=26. Frame 2*i is the highlighted look of entry i
			// and 2*i+1 the plain one.
			for (int i = 0; i < 6; i++)
			{
				if (this.menuIndex == i)
					menuItemsSprite.drawFrameWithAnchor(g, 0, y, i * 2, 2);
				else
					menuItemsSprite.drawFrameWithAnchor(g, 0, y, i * 2 + 1, 2);
				y += 26;
			}
			return;
		}
		if (loading)
		{
			g.setClip(0, 0, 176, 208);
			int barWidth = loadProgress * 176 / 200;
			g.setColor(189, 27, 27);
			g.fillRect(44, 196, barWidth, 9);
			g.setColor(0, 0, 0);
			g.drawRect(44, 196, 88, 9);
			return;
		}
		// At the start of the countdown the intro picture is loaded, drawn on white and dropped
		// within the same call.
		if (introTimer == 8)
		{
			g.setClip(0, 0, 176, 208);
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, 176, 208);
			new SpriteSheet("/gfx/introscreen.png", 1, 1, true).draw(g, 0, 0);
			System.gc();
		}
		if (introTimer != 0)
		{
			introTimer--;
			if (introTimer == 0)
			{
				SpriteSheet intro = new SpriteSheet("/gfx/introscreen.png", 1, 1, true);
				if (intro.loaded)
					intro.draw(g, 0, 0);
				System.gc();
			}
			return;
		}
		if (!ready)
			return;
		if (title)
		{
			if (menuScreenSprite != null)
			{
				// During the ending text (state 40) the menu background is skipped, since that
				// branch draws its own picture.
				if (state != 40)
					menuScreenSprite.draw(g, 0, 0);
				// The music question covers the whole screen; run reads fire for the left label
				// and the right soft key for the right one.
				if (pendingChoice)
				{
					g.setClip(0, 0, 176, 208);
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					g.setColor(16777215);
					g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
					g.drawString("\u5173", 152, 180, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u5f00", 8, 180, Graphics.TOP | Graphics.LEFT);
				}
				else if (state <= 4)
				{
					int item = 0;
					int y = 61;
					engine.setCurrentIndex(1);
					g.setColor(16777215);
					// The item loop below skips entry 2 when music is unsupported, and the run loop
					// skips state 2 the same way, so the highlight bar moves the rows after it up
					// one.
					g.fillRect(0, 61 + (state > 2 && !engine.musicSupported ? state - 1 : state) * 20, 176, 20);
					g.setColor(0);
					// item counts logical entries 0..4, while y advances only for drawn rows. With
					// music unsupported, four rows are drawn at y 61, 81, 101 and 121.
					while (item < 5)
					{
						if (item == 2 && !engine.musicSupported)
							item++;
						g.drawLine(0, y, 176, y);
						g.drawLine(0, y - 1, 176, y - 1);
						if (item == 0)
							g.drawString("\u5f00\u59cb\u6e38\u620f", 5, y, 0);
						if (item == 1)
							g.drawString("\u66f4\u591a\u6e38\u620f", 5, y, 0);
						if (item == 2)
						{
							if (engine.soundEnabled)
								g.drawString("\u97f3\u4e50\uff1a\u5f00", 5, y, 0);
							else
								g.drawString("\u97f3\u4e50\uff1a\u5173", 5, y, 0);
						}
						if (item == 3)
							g.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, y, 0);
						if (item == 4)
							g.drawString("\u9000\u51fa\u6e38\u620f", 5, y, 0);
						item++;
						y += 20;
					}
				}
			}
			if (state == 5)//plane selection
			{
				engine.setCurrentIndex(0);
				g.setColor(255, 255, 255);
				// The line is centred using stringWidth, which sums per-character widths.
				String name = "<-   " + planeNames[selectedPlane] + "   ->";
				g.setFont(smallFont);
				g.drawString(name, (176 - stringWidth(name, smallFont)) / 2, 168, 0);
				String stats = planeStats[selectedPlane];
				int statsX = (176 - stringWidth(stats, smallFont)) / 2;
				g.drawString(stats, statsX, 188, 0);
				String buyText = "\u8d2d\u4e70\u6b64\u673a\u578b" + GameConfig.priceLabel;
				int buyWidth = stringWidth(buyText, smallFont);
				// Plane 0 is never offered for sale; the buy line shows only for other planes the
				// store does not report as owned.
				if (selectedPlane != 0 && !store.isOwned(selectedPlane))
					g.drawString(buyText, (176 - buyWidth) / 2, 43, 0);
				// The rest position 4200, 5200 shifts to 65, 81, so the plane is centred at (90,
				// 111).
				planeSprites[selectedPlane].drawCentered(g, (planeX >> 6) + 25, (planeY >> 6) + 30);
			}
			if (state == 6)//stage selection
			{
				int y = 61;
				g.setColor(16777215);
				// Highlight band for the stage cursor; rows are 21 px tall from y=61.
				g.fillRect(0, 61 + shopCursor * 21, 176, 21);
				for (int i = 0; i < 5; i++)
				{
					chooseSprite.drawFrameWithAnchor(g, -2, y, i, 8);
					// Stages are store items 3..7, so stage i is checked as item i+3. Frame 5 is
					// drawn over stages not owned.
					if (!store.isOwned(i + 3))
						chooseSprite.drawFrameWithAnchor(g, -2, y, 5, 8);
					g.setClip(0, 0, 176, 208);
					g.setColor(0);
					g.drawString(stageNames[i], 10, 62 + i * 21, 0);
					g.drawLine(0, 61 + i * 21, 176, 61 + i * 21);
					g.drawLine(0, 61 + i * 21 - 1, 176, 61 + i * 21 - 1);
					y += 21;
				}
				// Up and down wrap the cursor through 0..4 and clear their flags, so one press
				// moves one row.
				if (engine.upKeyDown || engine.digitKeysDown[2])
				{
					engine.digitKeysDown[2]=false;engine.upKeyDown=false;
					if (--shopCursor<0) shopCursor=4;
				}
				if (engine.downKeyDown || engine.digitKeysDown[8])
				{
					engine.digitKeysDown[8]=false;engine.downKeyDown=false;
					if (++shopCursor>4) shopCursor=0;
				}
			}
			if (state == 20)//high scores
			{
				engine.setCurrentIndex(0);
				int lineHeight = engine.lineHeights[0] + 3;
				// Entries are drawn bottom-up: with displayCount 5, entry 0 goes on row 4 and
				// entry 4 on row 0.
				int row = saveData.displayCount - 1;
				for (int i = 0; i < saveData.displayCount; i++)
				{
					engine.drawText(g, 1, 65 + row * lineHeight, saveData.getName(i));
					engine.drawNumber(g, -1, 65 + row * lineHeight, saveData.getScore(i), 8);
					row--;
				}
				engine.setCurrentIndex(1);
			}
			if (state == 30)
			{
				engine.setCurrentIndex(1);
				if (messageBox != null)
					messageBox.paint(g);
			}
			if (state >= 21 && state <= 24)//credits
			{
				g.setClip(0, 65, 176, 100);
				g.setColor(0);
				g.drawString("\u65b9\u5411\u952e\uff1a\u79fb\u52a8", 3, creditsY, 0);
				g.drawString("5\u952e\uff1a\u8d85\u5fc5\u6740", 3, creditsY + 20, 0);
				g.drawString("\u98de\u884c\u5c04\u51fb\u6e38\u620f\u4e4b\u5dc5", 3, creditsY + 40, 0);
				g.drawString("\u96f7\u75351944", 3, creditsY + 60, 0);
				g.drawString("\u7248\u672c\u53f7: 1.0", 3, creditsY + 80, 0);
				g.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", 3, creditsY + 100, 0);
				g.drawString("\u6e38\u620f\u5f00\u53d1\u7ec4", 3, creditsY + 120, 0);
				g.drawString("www.studio.example", 3, creditsY + 140, 0);
				// scroll up and restart once the last line has left the view
				creditsY--;
				// The last line sits 140 px below creditsY, so the text restarts when creditsY
				// reaches -90, putting the first line back at 165, the bottom of the 65..165 clip.
				if (creditsY + 140 <= 50)
					creditsY = 165;
			}
			// Scrolls lines scrollTop..scrollEnd up by 2 px per paint from scrollOffset; only
			// lines overlapping the 208 px screen are drawn.
			if (state == 40 && !bonusMode)//ending text
			{
				engine.setCurrentIndex(0);
				int lineHeight = engine.lineHeights[engine.currentIndex];
				// Ends once the whole block has passed. With 40 lines and a line height of 10,
				// that is when scrollOffset drops below -400; the picture is then released and the
				// menu returns to state 0 from paint.
				if (this.scrollOffset < -(scrollEnd - this.scrollTop + 1) * lineHeight)
				{
					endSprite.unload();
					state = 0;
					return;
				}
				endSprite.draw(g, 0, 0);
				int y = this.scrollOffset;
				for (int line = this.scrollTop; line <= scrollEnd; line++)
				{
					if (y > -lineHeight && y < 208)
						engine.drawAligned(g, 0, y, line, 2);
					y += lineHeight;
				}
				this.scrollOffset -= 2;
			}
		}
		// The stage is drawn over whatever the title branch drew, and needs both the flag and a
		// live scene.
		if (levelActive && levelScreen != null)
			levelScreen.paint(g);
		ticks++;
	}

	/**
	 * Adds up each character's charWidth; an empty string gives 0.
	 */
	private static int stringWidth(String s, Font font)
	{
		int width = 0;
		for (int i = 0; i < s.length(); i++)
			width += font.charWidth(s.charAt(i));
		return width;
	}


	/**
	 * Loads resources, marks ready, then alternates between the title loop and the stage loop
	 * until running is false. It ends by asking the midlet for a new game, including after an
	 * exception.
	 */
	public final void run()
	{
				// Plane sprites start unloaded and load on first draw or when the carousel reaches
				// them; the menu and choose sheets load now.
				this.planeSprites = new SpriteSheet[3];
				this.planeSprites[0] = new SpriteSheet("/gfx/avion0.png", 1, 1, false);
				this.planeSprites[1] = new SpriteSheet("/gfx/avion1.png", 1, 1, false);
				this.planeSprites[2] = new SpriteSheet("/gfx/avion2.png", 1, 1, false);
				this.chooseSprite = new SpriteSheet("/gfx/choose.png", 6, 1, true);
				this.menuScreenSprite = new SpriteSheet("/gfx/menuscreen.png", 1, 1, true);
				this.endSprite = new SpriteSheet("/gfx/the-end.png", 1, 1, false);
				this.state = 0;

				pause(400);
				this.engine = new Engine(176, 208, 2);
				pause(200);

				
				engine.setLocale("en");
				
		
		      

						// The last argument is the index later passed to startPlayer. Index 0 is
						// started before the loop and again after every stage.
						engine.loadSound("/level/bgm.mid", true, true, 0);

								for (int i = 1; i <= 2; i++)
								{
									this.engine.loadSound("/level/" + i + ".wav", false, false, i);
								}
								this.engine.loadSound("/level/victory.mid", true, false, 3);

							this.saveData = new HighScoreTable();
						// Raw slot 3 holds the sound setting: 0 means off, anything else on. The
						// music question and the menu write 0 or 1 there.
						if (this.saveData.getRawScore(3) == 0)
						{
							this.engine.soundEnabled = false;
						}
						else
						{
							this.engine.soundEnabled = true;
						}
						// Slot 4 holds a marker written after a stage when saveDirty is set;
						// finding it clears saveDirty.
						if (this.saveData.getRawScore(4) == 7734)
						{
							this.saveDirty = false;
						}
				
					this.highScores[0] = this.saveData.getRawScore(0);
					this.highScores[1] = this.saveData.getRawScore(1);
					this.highScores[2] = this.saveData.getRawScore(2);
				// The kept value of each plane is capped at 4 on load.
				if (this.highScores[0] > 4)
				{
					this.highScores[0] = 4;
				}
				if (this.highScores[1] > 4)
				{
					this.highScores[1] = 4;
				}
				if (this.highScores[2] > 4)
				{
					this.highScores[2] = 4;
				}
		
		// From here on, paint stops returning early and draws the title screens.
		ready = true;
		
		
		
		
		// One scroller is shared by every GameScene built below.
		this.scroller = new TileScroller(176, 208, 22, this);
		
		// Carries the last stage's score from the stage loop into name entry (state 30).
		int newScore=0;
		
		engine.startPlayer(0);
		try
		{
		// the body of a game loop
		while (running)
		{
		// Each pass handles input for the current state, then repaints and sleeps 50 ms. It exits
		// when a stage starts or quit is chosen.
		while (title)
		{
			// Until the music question is answered, only fire (on) and the right soft key (off)
			// are read. Either one saves the choice to slot 3 and starts the 8-paint intro
			// countdown.
			if (this.pendingChoice)
			{
				if (engine.fireKeyDown)
				{
					engine.fireKeyDown = false;
					engine.soundEnabled = true;
					this.saveData.scores[3] = 1;
					saveData.save();
					this.engine.resumeSound();
					this.introTimer = 8;
					this.pendingChoice = false;
				}
				else if (engine.rightSoftKeyDown)
				{
					engine.rightSoftKeyDown = false;
					engine.soundEnabled = false;
					this.saveData.scores[3] = 0;
					saveData.save();
					this.engine.pauseSound();
					this.introTimer = 8;
					this.pendingChoice = false;
				}
			}
			else if (state<=4)
			{
			if (engine.digitKeysDown[2] || engine.upKeyDown)
			{
				engine.reset();
				// Moves to the previous entry, stepping over 2 when music is unsupported and
				// wrapping from 0 to 4. From 3 it goes to 1.
				state--;
				if (state == 2 && !engine.musicSupported)
					state--;
				if (state < 0)
					state = 4;
			}
			if (engine.digitKeysDown[8] || engine.downKeyDown)
			{
				engine.reset();
				state++;
				if (state == 2 && !engine.musicSupported)
					state++;
				if (state > 4)
					state = 0;
			}
			if (engine.fireKeyDown || engine.digitKeysDown[5])
			{
				engine.fireKeyDown = false;
				engine.digitKeysDown[5] = false;
				// These checks run in sequence on the same state, so 0 becomes 5 and 3 becomes 21
				// without matching any later check.
				if (state == 0)
				{
					planeMoving = false;
					planeX = 4200;
					planeY = 5200;
					state = 5;
				}
				if (state == 1){				
					GameMidlet.instance.openUrl("moregames.example");
				}
				if (state == 2)
				{
					engine.soundEnabled = !engine.soundEnabled;
					if (this.engine.soundEnabled) 
					{
						saveData.scores[3] = 1;
					}
					else
					{
						saveData.scores[3] = 0;
					}
					saveData.save();
					if (!this.engine.soundEnabled)
					{
						this.engine.pauseSound();
					}
					else
					{
						this.engine.resumeSound();
					}
				}
				if (state == 3)
				{
					state=21;//credits
				}
				if (state == 4)
				{
					// Clearing both flags leaves every loop, so run falls through to
					// midlet.newGame.
					title = false;
					running = false;
				}
			}
			// The code path starts stage 5 with the selected plane, after releasing the title
			// images.
			if (engine.bonusStageCodeDone)
			{
				title = false;
				this.menuScreenSprite.unload();
				this.endSprite.unload();
				this.planeSprites[0].unload();
				this.planeSprites[1].unload();
				this.planeSprites[2].unload();
				this.chooseSprite.unload();

				// title was cleared above, so the title loop ends after this pass; levelActive
				// then hands control to the stage loop.
				levelScreen = new GameScene(176, 208, engine, this, scroller);
				levelScreen.selectShip(selectedPlane);
				levelScreen.startStage(5);
				levelScreen.resetGame();
				levelActive = true;
			}
				}
			// The plane accelerates off one edge, the next plane enters from the other edge, then
			// it decelerates until its next position passes x=88 and snaps to 4200.
			if (state==5)//plane selection
			{
				if (planeMoving)
				{
					planeX+=planeSpeed;
					if (turning)
					{
						// With accel -110, (−110<<1)/3 is −220/3 = −73 in truncating division, so
						// speed rises by 73 per tick while entering from the right.
						planeSpeed-=(planeAccel<<1)/3;
					}
					else
						planeSpeed+=planeAccel;
					if (turning)
					{
						if (planeAccel<0)
						{
							if (((planeX+planeSpeed)>>6)<88) { planeX=4200;planeMoving=false; }
						}
						else
						{
							if (((planeX+planeSpeed)>>6)>88) { planeX=4200;planeMoving=false; }
						}
					}
					else if (planeAccel<0)
					{
						if (((planeX>>6)+planeSprites[selectedPlane].frameWidth)<0)
						{
							turning=true;
							selectedPlane++;
							if (selectedPlane==3) selectedPlane=0;
							// The new plane is loaded before its frameWidth sets the entry point,
							// because an unloaded sheet reports a width of 1.
							if (!planeSprites[selectedPlane].loaded) planeSprites[selectedPlane].load();
								planeX=(176+(this.planeSprites[selectedPlane].frameWidth>>1))<<6;
						}
					}
					else
					{
						if (((planeX>>6)-planeSprites[selectedPlane].frameWidth)>176)
						{
							turning=true;
							selectedPlane--;
							if (selectedPlane==-1) selectedPlane=2;
							if (!planeSprites[selectedPlane].loaded) planeSprites[selectedPlane].load();
								// Unary minus binds before the shift, so this is −frameWidth*32:
								// half a frame left of the screen in 1/64 px.
								planeX=(-planeSprites[selectedPlane].frameWidth<<5);
						}
					}
				}
				// A move starts only while the carousel is idle. The flag is not cleared, so a key
				// held through a stop starts the next move.
				if ((engine.leftKeyDown || engine.digitKeysDown[4]) && !planeMoving)
				{
					planeSpeed=300;planeAccel=-110;planeMoving=true;turning=false;
				}
				if ((engine.rightKeyDown || engine.digitKeysDown[6]) && !planeMoving)
				{
					planeSpeed=-300;planeAccel=110;planeMoving=true;turning=false;
				}
				if (engine.rightSoftKeyDown && !planeMoving)
				{
					engine.rightSoftKeyDown=false;
					state=0;
				}
				if ((engine.fireKeyDown || engine.digitKeysDown[5]) && !planeMoving)
				{
				engine.fireKeyDown = false;
				engine.digitKeysDown[5] = false;
					// An owned plane goes on to stage selection with the cursor on the first
					// stage; otherwise a purchase is requested and the screen stays.
					if (store.isOwned(selectedPlane))
					{
						shopCursor=0;
						state=6;
					}
					else
						store.buyPlane(selectedPlane);
				}
			}
			if (state==6)
			{
				if (engine.rightSoftKeyDown)
				{
					engine.rightSoftKeyDown=false;
					state=5;
				}
				if (engine.upKeyDown || engine.digitKeysDown[2])
				{
					engine.digitKeysDown[2]=false;engine.upKeyDown=false;
					if (highScores[selectedPlane]!=0) ticks=0;
					shopCursor--;
					if (shopCursor<0) shopCursor=4;
				}
				if (engine.downKeyDown ||engine.digitKeysDown[8])
				{
					if (highScores[selectedPlane]!=0) ticks=0;
					engine.digitKeysDown[8]=false;engine.downKeyDown=false;
					
					shopCursor++;
					if (shopCursor>4) shopCursor=0;
				}
				if (engine.fireKeyDown||engine.digitKeysDown[5])
				{
					engine.fireKeyDown=false;
					engine.digitKeysDown[5]=false;
					// Cursor c maps to store item c+3. An unowned stage requests a purchase; an
					// owned one starts stage c with the same teardown as the code path.
					boolean bought=store.isOwned(shopCursor+3);
					if (!bought)
					{
						store.buyStage(shopCursor+3);
					}
					else
					{
						
						title=false;
						this.menuScreenSprite.unload();
						this.endSprite.unload();
						this.planeSprites[0].unload();
						this.planeSprites[1].unload();
						this.planeSprites[2].unload();
						this.chooseSprite.unload();
						
						levelScreen = new GameScene(176, 208, engine, this, scroller);
						levelScreen.selectShip(selectedPlane);
						levelScreen.startStage(shopCursor);
						levelScreen.resetGame();
						levelActive = true;
					}
				}
			}
			// States 20..29 share exit keys: the high-score table returns to menu entry 1, and the
			// credits (21..24) to entry 3, the entry they were opened from.
			if (state>=20 && state<30)//high scores or credits
			{
				if (engine.fireKeyDown||engine.digitKeysDown[5] || engine.rightSoftKeyDown)
				{
					engine.rightSoftKeyDown=false;
					engine.fireKeyDown=false;
					engine.digitKeysDown[5]=false;
					if (state==20)
						state=1;
					else
						state=3;
				}
			}
			if (state==30)//insert name
			{
				if (messageBox!=null)
				{
					// Name entry holds this thread, repainting every 50 ms while handleInput
					// returns true, then stores the score with the engine's text.
					while (messageBox.handleInput())
					{
						repaint();
						pause(50);
					}
					saveData.insertScore(newScore, engine.text);
					saveData.save();
					messageBox=null;
					System.gc();
					engine.reset();
					if (!this.bonusMode)
						state=20;
					else
						state=40;
				}
			}
			// Starts the ending text just below the screen and clears bonusMode, which paint's
			// state-40 branch needs to be false.
			if (state==40 && bonusMode)
			{
				scrollOffset=208;
				bonusMode=false;
			}
			repaint();
			pause(50);
		}
		while (levelActive)
		{
			if (levelScreen!=null)
			{
				
				// update returns false when the scene is over; its results are copied out before
				// the scene is dropped.
				if (!levelScreen.update())
				{
					bonusMode=levelScreen.finished;
					if (saveDirty && !levelScreen.musicOn)
					{
						this.saveData.setScore(4, 7734);
						saveData.save();
						saveDirty=false;
					}
					newScore=levelScreen.score;

					levelActive = false;
					levelScreen=null;
					System.gc();
					pause(100);

					// A qualifying score goes to name entry; otherwise play goes straight to the
					// menu or the ending. title is set either way so the outer loop re-enters the
					// title loop.
					if (HighScoreTable.canInsert())
					{
						messageBox = new LetterPicker(176, 208, 10, 55, 206 - 40, 160, 40, 170, engine, 3);
						state=30;
					}
					else
					{
						if (!bonusMode)
							state=0;
						else
							state=40;
					}
					title=true;
					engine.startPlayer(0);

					
				}
				// The right soft key during a stage clears both flags, ending the game through
				// newGame.
				if (engine.rightSoftKeyDown)
				{
					levelActive=false;
					running=false;
				}
			}
			repaint();
			pause(50);
		}
		repaint();
		pause(50);
		}
		}
		catch (Exception ex)
		{
			System.out.println("Exception caught:"+ex);
		}
		midlet.newGame();
	}

	/**
	 * An interrupt only ends the wait early.
	 */
	private static void pause(int milis)
	{
		try {
		Thread.sleep(milis);
		}
		catch(InterruptedException ie) {}
	}
	
	/**
	 * True while the music question is shown.
	 */
	private boolean pendingChoice;
	/**
	 * Starts at 65, the top of the credits clip.
	 */
	private int creditsY=65;
	int shopCursor;
	boolean levelActive;
	
	/**
	 * y of the ending's first line, reduced by 2 per paint.
	 */
	int scrollOffset;
	
}
