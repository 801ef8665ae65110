/*
 * Runs one playfield of a vertically scrolling shooter. update advances one game frame and paint
 * draws it, and both share fixed-size parallel arrays for enemies, bullets, effects, pickups and
 * queued shadow sprites, where type 0 (or -1 for pickups) marks a free slot. World positions are
 * kept in 1/64-pixel units and become screen pixels by shifting right six bits and subtracting
 * scrollOffset, which paint refreshes from the tile scroller each frame. selectShip must run
 * before startStage, because startStage places the player using playerSprite; startStage then
 * resets every slot, loads the map and queues spawn entries that update consumes as the map
 * scrolls toward row 0. After handling input, movement and bombs, update runs updateEnemies,
 * updateBullets and updatePickups in that order and sets frameReady, so paint only draws a
 * finished frame.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most positions below are world coordinates in 1/64-pixel fixed point: 64 units make one pixel,
 * so an enemy moving 100 units per frame travels about 1.56 px. Pickups and effects store whole
 * world pixels instead, and the queued shadow arrays store screen pixels.
 */
public final class GameScene {
   /**
    * Frames a pickup lasts. It is set to (width+height)*3/4 in the constructor and halved for bomb
    * pickups (type 11).
    */
   private int pickupLifeMax; 
	
   /**
    * Extra squared reach passed to isNearPlayer when collecting pickups. It is
    * bonusSprite.frameWidth squared times 16, and isNearPlayer shifts it right by 6, so a 16 px
    * frame gives 4096>>6 = 64, adding 8 squared to the player's own squared radius.
    */
   int pickupRange; 
   /**
    * halfWidth and halfHeight hold a quarter of the screen size (width>>2, height>>2). Boss
    * roaming keeps the body within this distance of the screen centre on each axis.
    */
   int halfWidth;
   int halfHeight; 
   /**
    * Horizontal spacing of formation ships, one sixth of the screen width; spawnWave places five
    * ships at 1, 2, 3, 4 and 5 cells.
    */
   int cellSize; 
   
   /**
    * Fixed parameters for isqrt. With 31 and 1 the bit search starts at 1<<((31-2+1)>>1) = 1<<15
    * for inputs above 2, and at 1<<1 for inputs of 1 or 2.
    */
   private int sqrtBitsHigh;
   private int sqrtShift;
   
   SpriteSheet bonusSprite; 
   SpriteSheet bonusSprite2; 
   SpriteSheet shotSprite;
   SpriteSheet raySprite;
   /**
    * Loaded by spawnBoss for the current stage; slot 0 is the body image in every stage. The
    * leaving boss sets the slots it used back to null. Stage 0/5 fills all six: body, arm segment,
    * arm tip, tail tip, the two-frame side pieces (4) and the piece drawn above the body (5).
    */
   SpriteSheet[] bossSprites;
   SpriteSheet enemy1Sprite;
   SpriteSheet enemy2Sprite;
   SpriteSheet mineSprite;
   SpriteSheet enemy6Sprite; 
   SpriteSheet enemy4Sprite;
   SpriteSheet tankSprite; 
   SpriteSheet enemy5Sprite; 
   SpriteSheet enemy0Sprite; 
   SpriteSheet missileSprite;
   SpriteSheet enemy3Sprite;
   SpriteSheet explodeSprite; 
   SpriteSheet smallExplodeSprite;
   SpriteSheet boxSprite;
   SpriteSheet blueBarSprite;
   SpriteSheet redBarSprite;
   SpriteSheet lifeSprite; 
   SpriteSheet starSprite; 
   SpriteSheet scoreSprite;
   SpriteSheet heatSeekSprite; 
   SpriteSheet digitSprite; 
   SpriteSheet penguinSprite; 
   SpriteSheet pigSprite; 
   /**
    * Indexed by the sprite number given to queueSprite, and by GameCanvas.selectedPlane + 7 for
    * the player's shadow. Sheet i comes from /gfx/i.png with tileFrameCounts[i] frames.
    */
   SpriteSheet[] tileSprites;
   SpriteSheet shieldSprite; 
   SpriteSheet playerSprite;
 
   /**
    * loadImage returns null when a file cannot be read, so any of these may be null.
    */
   Image pauseImage;
   Image continueImage; 
   Image exitImage; 
   Image smsImage; 
   
   /**
    * maxFuel, maxEnergy, scrollSpeed and thrustAccel all come from selectShip.
    */
   int maxFuel; 
   int screenHeight; 
   int screenWidth; 
   
   /**
    * bossSpawned stays true once the row-0 boss has appeared, until startStage or a respawn clears
    * it, so that boss spawns only once. bossActive is true only while a boss is on the field, and
    * it halts the scroll.
    */
   boolean bossSpawned; 
   /**
    * Per bullet slot. True marks enemy fire tested against the player; false marks the player's
    * shots, which are tested against enemies.
    */
   boolean[] bulletHitsPlayer; 
   /**
    * Flipped on every weapon-5 volley while enemies exist, so successive aimed shots search from
    * the lowest and then from the highest slot.
    */
   boolean searchForward; 
   /**
    * Set when energy or fuel runs out. While it is set, controls are ignored, the ship is moved
    * left and down, and deathTimer counts down to the loss of a life. cheatTriggered clears it on
    * every frame.
    */
   boolean levelEnding; 
   private boolean hidden;
   boolean bossActive; 
   boolean[] enemyCanHit; 
   /**
    * scrollingIn flies the ship up from below the screen at stage start or after a respawn.
    * scrollingOut flies it off the top after the boss leaves. Both disable vertical control and
    * lift the matching screen-edge clamp.
    */
   boolean scrollingIn; 
   boolean scrollingOut; 
   /**
    * Set once the engine reports a completed cheat code; from then on update refills energy and
    * fuel on every frame. cheatMode is a separate public flag that unlocks the digit-key
    * shortcuts.
    */
   boolean cheatTriggered; 
   boolean paused;
   boolean loaded;
   /**
    * True while a bomb attack runs. Normal firing stops, and bombMode chooses the attack until
    * bombTimeLeft reaches 0.
    */
   boolean specialPhase; 
   public boolean musicOn;
   boolean finished; 
   GameCanvas canvas;
   public boolean cheatMode; 
   /**
    * When set, update returns true at once and nothing advances.
    */
   boolean frozen;
   /**
    * Cleared at the start of each active update and set at its end, so paint skips the world until
    * a full update has run.
    */
   private boolean frameReady;
   /**
    * Shared by every live explosion: the latest spawnEffect call decides whether all type-1
    * effects draw with the large sheet or the small one.
    */
   boolean bigExplosion;
   /**
    * Incremented once per painted frame. Its low bits drive blinking, animation phases and the
    * heat trail that kind-3 bullets leave on alternate frames.
    */
   private int frameCount;
   /**
    * Velocity in 1/64 px per frame added on each frame that a direction key is held.
    */
   int thrustAccel; 
   
   /**
    * Six pairs of RGB colours; setFadeColor(g, n, step) blends row 2n toward row 2n+1. Pair 0
    * fades pickups and lightning, pair 2 the bombMode 2 lines and pair 3 the bombMode 4 lines.
    */
   int[][] fadeColors = { 
         { 132, 166, 236}, 
         { 250, 250, 250 }, 
         { 140, 250, 90}, 
         { 250, 250, 250 }, 
         { 250, 90, 90 }, 
         { 250, 250, 250 }, 
         { 250, 250, 250 },
         { 250, 50, 50}, 
         { 255, 255, 0}, 
         { 255, 0, 0 },
         { 0, 255, 0 }, 
         { 255, 255, 0 } }; 
   
    
   /**
    * Fifteen pickup slots. pickupType -1 marks a free slot; 0..6 are weapons, 7 fuel, 8 an extra
    * life, 9 a trail level, 10 energy and 11 a bomb. Coordinates are world pixels, not 1/64 units.
    */
   int[] pickupAnimStep; 
   int[] pickupAnim;
   int[] pickupLife; 
   int[] pickupType;
   int[] pickupX;
   int[] pickupY;
   int pickupCount;
   /**
    * One row per stage of weights for pickup types 0..10, read in spawnPickup as running
    * thresholds on a roll of 0..99. In row 0 the thresholds are 0, 20, 26, 32, 32, 32, 32, 67, 68,
    * 71, so a roll of 10 gives type 1, 50 gives fuel (7) and 80 gives energy (10). A leading
    * weight of 0 means type 0 is never rolled.
    */
   int[][] bonusWeights = { 
         { 0, 20, 6, 6, 0, 0, 0, 35, 1, 3, 99 },
         { 0, 20, 8, 8, 1, 1, 1, 35, 1, 4, 99 }, 
         { 0, 20, 8, 8, 1, 1, 1, 35, 1, 5, 99 }, 
         { 0, 20, 8, 8, 1, 1, 1, 35, 1, 6, 99 },
         { 0, 20, 8, 8, 1, 1, 1, 35, 1, 14, 99 }, 
         { 0, 8, 8, 8, 8, 8, 8, 20, 10, 10, 99 } }; 
   /**
    * Slot of the boss body. Boss parts place themselves relative to enemyX/Y[bossIndex] and read
    * its direction and state.
    */
   int bossIndex; 
   /**
    * Frames until the boss body next calls in enemy waves; spawnBoss starts it at 10.
    */
   int attackTimer; 
   int[] bulletFrame; 
   int[] bulletDamage; 
   /**
    * Extra hit reach in pixels per bullet kind, indexed by bulletKind-1. updateBullets subtracts
    * it from each axis distance before the hit test.
    */
   int[] explodeRadius = {1,1,6,12,3,6,11, 1};
   
   /**
    * Frames until the next automatic volley; it is reloaded from fireIntervals[weaponIndex].
    */
   int shootTimer; 
   /**
    * Per-slot bullet behaviour, with 0 marking a free slot: 1 moves straight, 2 wanders at random,
    * 3 steers toward the player, 4 is a beam marker for bombMode 2, and 5 is a bomb shot that
    * moves sideways and then climbs. Velocities are in 1/64 px per frame, except that kinds 4 and
    * 5 reuse bulletVX as a frame counter.
    */
   int[] bulletKind; 
   int[] bulletVX;
   int[] bulletVY; 
   int[] bulletX;
   int[] bulletY;
   /**
    * Number of live bullets. The draw and update loops stop once they have visited this many.
    */
   int bulletCount;
   int enemyCount; 
   /**
    * Wave group of each enemy, an index into groupAlive and groupHealthSum. Boss pieces use group
    * 0.
    */
   int[] enemyGroup; 
   /**
    * Index of the next spawn entry to consume, counting down from the last entry; -1 means every
    * entry has been spawned.
    */
   int pathIndex;
   int[] pathType; 
   int[] pathX; 
   int[] pathY;
   
   /**
    * Base hit points by enemy type 0..54. spawnEnemy adds the stage number outside stage 5, and
    * adds only the base value to the group's reward.
    */
   int[] enemyHealth = {0,10,16,12,12,12,10,3,3,3,4,4,12,12,16,14,10,10,20,5,6,7,4,7,7,12,10,6,10,7,6,10,4,3,4,3,5,16,16,12,14,12,14,3,4,3,4,4,4,12,13,13,13,13,14 };
 
   
   int[] enemyHp; 
   int[] enemyHitRadius;
   /**
    * Enemy slots sorted by ascending enemyDepth, so drawEnemies paints higher depths later, on
    * top. sortEnemyOrder rebuilds it on every spawn.
    */
   int[] enemyOrder;
   int[] enemyDepth; 
   int[] enemyType;
   /**
    * These five arrays are per-type working registers whose meaning depends on the enemy type. A
    * formation ship keeps its sideways speed in enemyState. A carrier keeps the slots of its mines
    * in enemyState, enemyTimer and enemyParam, and each mine keeps its offset from the carrier in
    * its own enemyTimer and enemyParam.
    */
   int[] enemyState;
   int[] enemyTimer; 
   int[] enemyParam; 
   int[] enemySpeed; 
   int[] enemyLink;
   int[] enemyX; 
   int[] enemyY; 
   /**
    * Eighty effect slots, with 0 marking a free slot: 1 is an explosion, 2 is the second enemy0
    * frame left where a gun died, and 3 is a heat-seek trail. Positions are world pixels, and
    * effectTimer counts the frames that remain.
    */
   int[] effectType;
   int[] effectTimer; 
   int[] effectX; 
   int[] effectY; 
   int effectCount; 
   /**
    * Per wave group, groupAlive counts the members still present and groupHealthSum totals their
    * base health. Shooting the last member drops a pickup worth the sum. A sum of -1 marks a
    * voided group, which pays nothing.
    */
   int[] groupHealthSum;
   int[] groupAlive; 
    
   /**
    * Pixel offsets from the top-left corner of the stage-3 boss body, as x,y pairs: the part in
    * slot 0, the ray origin, and the two guns.
    */
   int[] bossOffsets = { 60, 26, 62, 58, 31, 118, 95, 118 }; 
   /**
    * Pixel attachment points on the stage 0/5 boss body, as x,y pairs: the left arm, the tail and
    * the right arm.
    */
   int[] bossPartOffsets = { 3, 36, 27, 50, 51, 36 };
   /**
    * First slots of the tail, left-arm and right-arm chains of the stage 0/5 boss, set by
    * spawnBoss. The body pins these head segments to its attachment points on every frame.
    */
   int tailHead;
   int leftArmHead;
   int rightArmHead; 
   /**
    * Pixel x,y offsets of the five stage-4 boss parts, indexed by slot*2.
    */
   int[] stage4PartOffsets = { 8, 57, 39, 56, 85, 96, 133, 54, 162, 56 };
   /**
    * Frames left to blink the cheat message; set to 50 when a cheat code completes.
    */
   int cheatMsgTimer; 
   int stage; 
   /**
    * World y in pixels of the top of the view. The constructor sets 10000, and update skips edge
    * clamping and the scroll-in stop test while that value is still in place; paint overwrites it
    * with the scroller's value.
    */
   int scrollOffset; 

   /**
    * Top speed of the selected ship in 1/64 px per frame. It is also the ship's climb speed while
    * scrolling in or out.
    */
   int scrollSpeed; 
   int score;
   /**
    * (width+height)/24 pixels. It offsets enemy shadows down and to the left, and it is the
    * starting value of deathTimer, which offsets the player's shadow.
    */
   int spriteOffset; 
   /**
    * Shadow sprites that drawEnemies records in screen pixels, 41 slots. drawQueuedSprites draws
    * and clears them early in the next paint, under every sprite.
    */
   int[] queuedFrame; 
   /**
    * Frame count of each tileSprites sheet.
    */
   private int[] tileFrameCounts = { 
         3, 3, 5, 8, 10, 1, 1, 
         5, 5, 5, 1, 1, 1, 1, 
         1, 1, 1,1,1};
   int[] queuedSprite;
   int[] queuedX; 
   int[] queuedY; 
   int queuedCount;
   /**
    * Player weapon 0..6. Weapon pickups set it, and update uses it to choose the volley pattern.
    */
   int weaponIndex; 
   /**
    * Frames between volleys for each weapon.
    */
   int[] fireIntervals = { 4, 4, 4, 4, 4, 4, 4, 1, 1, 1 };
   /**
    * Player hit points. paint draws the red bar in proportion to maxEnergy, and reaching 0 starts
    * levelEnding.
    */
   int energy; 
   int maxEnergy;
   int fuel; 
   int lives; 
   /**
    * Counts down during levelEnding. The player's shadow is drawn this many pixels away from the
    * ship, so it closes in as the countdown runs.
    */
   int deathTimer;
   /**
    * Bombs collected. Five or more enable the bomb key, and larger stocks select stronger modes.
    */
   int bombs;
   /**
    * Player centre in world 1/64-pixel units.
    */
   int playerX; 
   int playerY;
   /**
    * Frames until the next random wave in stage 5.
    */
   int spawnTimer; 
   /**
    * Duration in frames of each bomb mode, indexed by bombMode.
    */
   int[] bombAttackTime = { 40, 24, 160, 200, 50, 24 };
   /**
    * Bomb attack 0..4, chosen from the bomb count when the bomb key is pressed.
    */
   int bombMode; 
   int bombTimeLeft; 
   
   
   /**
    * Pixel x,y offset of the stage-2 boss part from the top-left corner of the body.
    */
   int[] stage2PartOffset = { 34, 46 }; 
   /**
    * Pixel x,y offsets of the five stage-1 boss parts, indexed by slot*2.
    */
   int[] stage1PartOffsets = { 31, 36, 59, 36, 112, 36, 140, 36, 85, 58 }; 
   /**
    * Player velocity in 1/64 px per frame, limited to ±scrollSpeed.
    */
   int velX; 
   /**
    * Scroll position in pixels where a stage begins: the map height less one screen and one tile.
    */
   int maxScroll; 
   int velY;
   
   /**
    * Engine that supplies key state, sound calls and text drawing.
    */
   Engine input; 
   Random random;
   /**
    * Tile map and scroll state. scrollOffset, spawn rows and respawn checkpoints all come from its
    * tileRow, offsetY and tileSize.
    */
   TileScroller level; 
   /**
    * Recent screen positions of the player. Extra shield sprites and guns sit at every fourth
    * entry behind the head, one per depth level.
    */
   RingBuffer trail;
   
   /**
    * Eight compass steps clockwise from up: index 0 is (0,-1), 2 is right, 4 is down and 6 is
    * left. Roaming bosses, enemy4 ships and mine blasts step through them, and tank frames follow
    * the same numbering.
    */
   private static final int[] dirX = { 0, 1, 1, 1, 0, -1, -1, -1 };
   private static final int[] dirY = { -1, -1, 0, 1, 1, 1, 0, -1 };


   
	/**
	 * Returns null instead of throwing when the image cannot be created.
	 */
	private static Image loadImage(String path) {
		try { return Image.createImage(path);} 
        catch (Exception ex) {}
		return null;}

	/**
	 * Allocates every slot array at its fixed capacity and loads the shared sprite sheets.
	 * Ship-specific sheets and stats wait for selectShip, and the level itself for startStage.
	 */
	public GameScene(int width, int height, Engine engine, GameCanvas canvas, TileScroller level) {
	   
		cheatMode = false; 
		cheatTriggered = false;
		cheatMsgTimer =0;
		hidden = false; 
		frameReady = false;
        playerSprite = null;
        levelEnding = false; 
        finished = false; 
	     trail = null;
	     bulletKind = new int[40];
	     bulletFrame = new int[40];
	     bulletX = new int[40];
	     bulletY = new int[40];
	     bulletHitsPlayer = new boolean[40];
	     bulletDamage = new int[40];
	     bulletVX = new int[40];
	     bulletVY = new int[40];	
	     shotSprite = null;
	     pathX = new int[200];
	     pathY = new int[200];
	     pathType = new int[200];
	     
         enemyCanHit = new boolean[40];
         enemyX = new int[40];
         enemyY = new int[40];
         enemyType = new int[40];
         enemyHp = new int[40]; 
         enemyGroup = new int[40]; 
         enemyState = new int[40]; 
         enemyTimer = new int[40]; 
         enemyParam = new int[40]; 
         enemySpeed = new int[40]; 
         enemyLink = new int[40];
         enemyHitRadius = new int[40]; 
         enemyDepth = new int[40]; 
         enemyOrder = new int[40];
         
	     spawnTimer = 0; 
	     bossSprites = new SpriteSheet[6];
	     groupAlive = new int[17]; 
	     groupHealthSum = new int[17];
	     specialPhase = false; 
	     pickupX = new int[15]; 
	     pickupY = new int[15]; 
	     pickupType = new int[15]; 
	     pickupAnim = new int[15];
	     pickupLife = new int[15]; 
	     pickupAnimStep = new int[15];
	     pickupRange = 1; 
	    
	     queuedX = new int[41]; 
	     queuedY = new int[41]; 
	     queuedSprite = new int[41]; 
	     queuedFrame = new int[41];
	    
         frameCount = 0; 
         paused = false; 
	     
         musicOn = false; 
	     frozen = false; 
	     scrollOffset = 10000; 
	     sqrtShift = 1;
	     sqrtBitsHigh = 31; 
	     
         effectX = new int[80]; 
         effectY = new int[80]; 
         effectType = new int[80]; 
         effectTimer = new int[80];
         
         screenWidth = width; 
         screenHeight = height; 
         halfWidth = width>>2;
		 halfHeight = height>>2; 
	     cellSize = width/6;
	     pickupLifeMax = (width+height)*3>>2;
	     spriteOffset = (width+height)/24; 
	     input = engine; 
	     this.canvas = canvas; 
	     this.level = level; 
	     random = new Random(); 
	     engine.pauseSound();
	     trail = new RingBuffer(); 
         
         pauseImage = loadImage("/gfx/pause.png"); 
	     smsImage = loadImage("/gfx/sms.png");
	     continueImage = loadImage("/gfx/conti.png");
	     exitImage = loadImage("/gfx/exit.png");
         heatSeekSprite = new SpriteSheet("/gfx/heatseek.png", 3, 1, true);
	     raySprite = new SpriteSheet("/gfx/ray.png", 1, 1, true);
         frozen = false; 
	     
	     shieldSprite = new SpriteSheet("/gfx/shield.png", 1, 1, true); 
	     enemy0Sprite = new SpriteSheet("/gfx/enemi_0.png", 2, 1, true);
	     missileSprite = new SpriteSheet("/gfx/enemi_0_1.png", 2, 1, true);
	     mineSprite = new SpriteSheet("/gfx/mine.png", 2, 1, true);
	     enemy1Sprite = new SpriteSheet("/gfx/enemi_1.png", 3, 1, true);
	     enemy2Sprite = new SpriteSheet("/gfx/enemi_2.png", 3, 1, true);
	     enemy3Sprite = new SpriteSheet("/gfx/enemi_3.png", 5, 1, true);
	     enemy4Sprite = new SpriteSheet("/gfx/enemi_4.png", 8, 1, true);
	     tankSprite = new SpriteSheet("/gfx/tank.png", 1, 8, true);
	     enemy5Sprite = new SpriteSheet("/gfx/enemi_5.png", 10, 1, true);
	     enemy6Sprite = new SpriteSheet("/gfx/enemi_6.png", 1, 1, true);
	     explodeSprite = new SpriteSheet("/gfx/explode.png", 9, 1, true);
	     smallExplodeSprite = new SpriteSheet("/gfx/explode2.png", 2, 1, true);
	     bonusSprite = new SpriteSheet("/gfx/bonus.png", 1, 1, true); 
	     bonusSprite2 = new SpriteSheet("/gfx/bonus2.png", 5, 1, true);
	     pigSprite = new SpriteSheet("/gfx/pig.png", 2, 1, false);
	     penguinSprite = new SpriteSheet("/gfx/penguin.png", 1, 1, false);
	     boxSprite = new SpriteSheet("/gfx/box.png", 1, 1, true);
	     blueBarSprite = new SpriteSheet("/gfx/blue.png", 1, 1, true);
	     redBarSprite = new SpriteSheet("/gfx/red.png", 1, 1, true);
	     lifeSprite = new SpriteSheet("/gfx/life.png", 1, 1, true);
	     starSprite = new SpriteSheet("/gfx/star.png", 1, 1, true);
	     scoreSprite = new SpriteSheet("/gfx/score.png", 1, 1, true); 
	     digitSprite = new SpriteSheet("/gfx/numbers.png", 10, 1, true);
	     tileSprites = new SpriteSheet[19];
	     for (int i = 0; i < 19; i++)
	    	 tileSprites[i] = new SpriteSheet("/gfx/" + i + ".png", tileFrameCounts[i], 1, false);
	     // Must follow the bonusSprite load, because it reads that sheet's frame width.
	     pickupRange = bonusSprite.frameWidth*bonusSprite.frameWidth<<4; 	     
	    	      
	}

	/**
	 * Records one shadow for drawQueuedSprites, converting world 1/64 units to screen pixels. Up
	 * to 41 entries fit between two drawQueuedSprites calls.
	 */
	private void queueSprite(int x, int y, int sprite, int frame) {
		queuedX[queuedCount] = (x>>6);
	    queuedY[queuedCount] = (y>>6) - scrollOffset;
	    queuedSprite[queuedCount] = sprite;
	    queuedFrame[queuedCount++] = frame;
    }

	/**
	 * Tests whether a world point lies within half the player's frame height of the player centre,
	 * comparing in pixels. On a hit it also spawns a large explosion at that point.
	 */
	private boolean checkPlayerHit(int x, int y) {
		int bound = playerSprite.frameHeight>>1;
	    int dx = (playerX - x)>>6;
	    int dy = (playerY - y)>>6;
	    if (dx*dx + dy*dy < bound*bound) {
	    spawnEffect(x, y, 1, true);
        return true;
	    }
	    return false;
	    
	    }

	/**
	 * Makes the same test as checkPlayerHit without an effect, adding r>>6 to the squared pixel
	 * radius. Callers pass radii built as frameWidth squared times 16, so the shift leaves
	 * (frameWidth/2) squared; a 16 px enemy adds 64.
	 */
	private boolean isNearPlayer(int x, int y, int r) {
		int bound = playerSprite.frameHeight>>1;
	    int dx = (playerX - x)>>6;
	    int dy = (playerY - y)>>6;
	    if (dx*dx + dy*dy < bound*bound + (r>>6))
        return true;
	    
	    return false;
	    }

	/**
	 * Draws weapon pickups (types 0..6) as a pulsing filled square behind the bonus frame, with
	 * the matching shot image on top. Other pickups come from bonusSprite2. Positions are world
	 * pixels, so only scrollOffset is subtracted.
	 */
	private void drawPickups(Graphics gfx) {
		for (int i = 0; i < 15; ++i) {
	      if (pickupType[i] < 0)
	        continue;
	      int type = pickupType[i];
	      int x = pickupX[i] - (bonusSprite.frameWidth >>1);
	      int y = pickupY[i] - scrollOffset - (bonusSprite.frameHeight >>1);
	      if (type < 7) {
              gfx.setClip(x, y, bonusSprite.frameWidth, bonusSprite.frameHeight);
	        // pickupAnim moves back and forth between 0 and 8 and serves as the fade step.
	        setFadeColor(gfx, 0, pickupAnim[i]);
	        gfx.fillRect(x + 3, y + 3, bonusSprite.frameWidth - 6, bonusSprite.frameHeight - 6);
	        
	        int cx = x + (bonusSprite.frameWidth >>1);
	        int cy = y + (bonusSprite.frameHeight >>1);
	        bonusSprite.drawCentered(gfx, cx, cy);
	        // Types 0 and 1 both show shot frame 0; any other type n shows frame n-1.
	        if (type > 0)
	          type--;
	        shotSprite.drawFrameCentered(gfx, cx, cy, type);
	      }
	      else {
	        int cx = x + (bonusSprite.frameWidth >>1);
	        int cy = y + (bonusSprite.frameHeight >>1);
	        // Types 7..11 map to bonusSprite2 frames 0..4.
	        bonusSprite2.drawFrameCentered(gfx, cx, cy, type - 7);
	      }
	    }
	    }

	/**
	 * Walks the slots until bulletCount live bullets have been seen. Kinds 1, 2 and 5 draw a shot
	 * frame, kind 3 draws a short line, and kind 4 is not drawn here.
	 */
	private void drawBullets(Graphics gfx) {
		int drawn = 0;
	    for (int i = 0; i < 40; i++) {
	      if (bulletKind[i] == 0) {
	        if (drawn == bulletCount)
	          break;
	        
	        continue;
	      }
	      drawn++;
	      int kind = bulletKind[i];
	      if (kind == 1 || kind == 2 || kind == 5)
	        shotSprite.drawFrameCentered(gfx, bulletX[i]>>6, (bulletY[i]>>6) - scrollOffset, bulletFrame[i]);
	     
	      
	      // Kind 3 is drawn as an 8 px white line pointing along its velocity, and on even frames
	      // it leaves a heat-seek effect behind, so drawing also fills effect slots.
	      if (kind == 3) {
	        int sx = bulletX[i]>>6;
	        int sy = (bulletY[i]>>6) - scrollOffset;
	        int tx = sx + (bulletVX[i]>>6);
	        int ty = sy + (bulletVY[i]>>6);
	        if (sx != tx || sy != ty) {
	          int dx = tx - sx;
	          int dy = ty - sy;
	          int len = isqrt(dx*dx + dy*dy);
	          if (len != 0) {
	            int segment = 8;
	            int lx = (dx*segment)/len;
	            int ly = (dy*segment)/len;
	            gfx.setClip(0, 0, screenWidth, screenHeight);
	            gfx.setColor(255, 255, 255);
	            gfx.drawLine(sx, sy, sx + lx, sy + ly);
	          }
	        }
	        if ((frameCount&1) == 0)
	          spawnEffect(bulletX[i], bulletY[i], 3, false);
	        
	        
	      }
	      if (drawn == bulletCount)
	        break;
	      
	    
	    }
	    }

	/**
	 * Paints enemies in depth order from enemyOrder and queues their shadows. The case is
	 * (type-1)/6 for ordinary enemies, so types 7..12 give 1 and types 49..54 give 8; boss pieces
	 * (type 100 and up) use the type itself.
	 */
	private void drawEnemies(Graphics gfx) {
		for (int i = 0; i < 40; i++) {
	      int slot = enemyOrder[i];
	      // Stops as soon as no enemies remain, without visiting the rest of the order.
	      if (0 == enemyCount)
	        break;
	      if (enemyType[slot] == 0)
	        continue;
	      int type = enemyType[slot];
	      int ship = (enemyType[slot] - 1)/6;
	      if (enemyType[slot] >= 100)
	        ship = enemyType[slot];
	      int frame;
	      int cx;
	      int cy;
	      int expand;
	      switch (ship) {
	        case 0:
	          enemy0Sprite.drawFrameCentered(gfx, enemyX[slot]>>6, (enemyY[slot]>>6) - scrollOffset, 0);
	          drawSpriteTrail(gfx, enemyX[slot]>>6, (enemyY[slot]>>6) - scrollOffset, playerX>>6, (playerY>>6) - scrollOffset, 15, 0);
	          
	          break;
	        case 1:
	        case 2:
	          // Folds types 13..18 onto 7..12, so the linked-pair check below also matches type
	          // 18.
	          if (ship == 2)
	            type -= 6;
	          // Frame 0 or 2 while drifting left or right, frame 1 while enemyState is 0.
	          frame = 1;
	          if (enemyState[slot] < 0)
	            frame = 0;
	          if (enemyState[slot] > 0)
	            frame = 2;
	          // Stage 5 draws the formation ships with the two-frame pig sprite and queues no
	          // shadow.
	          if (stage == 5)
	            pigSprite.drawFrameCentered(gfx, enemyX[slot]>>6, (enemyY[slot]>>6) - scrollOffset, (frameCount >> 1)&1);
	          else if (ship == 1) {
	            enemy1Sprite.drawFrameCentered(gfx, enemyX[slot]>>6, (enemyY[slot]>>6) - scrollOffset, frame);
	            queueSprite(enemyX[slot], enemyY[slot], 0, frame);
	          } else {
	            enemy2Sprite.drawFrameCentered(gfx, enemyX[slot]>>6, (enemyY[slot]>>6) - scrollOffset, frame);
	            queueSprite(enemyX[slot], enemyY[slot], 1, frame);
	            
	          }
	          // lightning between linked pairs
	          if (type == 12 && (enemyParam[slot]) > -1) {
	              // The first ship of a linked pair holds its partner's slot in enemyParam. The
	              // bolt is drawn only while the partner is alive and still in the same group.
	              int target = (enemyParam[slot]);
	              if (type == 12 && enemyHp[target] > 0 && enemyGroup[slot] == enemyGroup[target]) {
	                  int x0 = (enemyX[slot]>>6);
	                  int x1 = (enemyX[target]>>6);
	                  int y = (enemyY[slot]>>6) - scrollOffset;
	                  gfx.setClip(0, 0, screenWidth, screenHeight);
	                  gfx.setColor(255, 255, 255);
	                  setFadeColor(gfx, 0, frameCount % 8);
	                  x0 = (x0<<6);
	                  int dx = ((x1<<6) - x0)/10;
	                  int y0 = y;
	                  // Ten segments step evenly from x0 to x1 in 1/64 px. Each segment ends up to
	                  // 14 px above or below the previous one at random, and the last returns to
	                  // the starting height.
	                  for (int j = 0; j < 10; j++) {
	                      int y1 = y0 + random.nextInt()%15;
	                      if (j == 9)
	                          y1 = y0;
	                      gfx.drawLine(x0>>6, y, (x0 + dx)>>6, y1);
	                      y = y1;
	                      x0 += dx;
	                  }
	                  
	              }
	              
	          }
	          break;
	        case 3:
	          // enemyState doubles as the frame and is capped at 4, which covers the climbing
	          // state 5.
	          frame = enemyState[slot];
	          if (frame > 4)
	            frame = 4;
	          enemy3Sprite.drawFrameCentered(gfx, (enemyX[slot]>>6), (enemyY[slot]>>6) - scrollOffset, frame);
	          queueSprite(enemyX[slot], enemyY[slot], 2, frame);
	          break;
	        case 4:
	          // enemy4 uses its heading, enemyState 0..7, as the frame.
	          enemy4Sprite.drawFrameCentered(gfx, (enemyX[slot]>>6), (enemyY[slot]>>6) - scrollOffset, enemyState[slot]);
	          queueSprite(enemyX[slot], enemyY[slot], 3, enemyState[slot]);
	          break;
	        case 5:
	          if (type >= 31 || type <= 36) {
	            enemy5Sprite.drawFrameCentered(gfx, (enemyX[slot]>>6), (enemyY[slot]>>6) - scrollOffset, enemyTimer[slot]);
	            queueSprite(enemyX[slot], enemyY[slot], 4, enemyTimer[slot]);
	            break;
	          } 
	          break;
	        case 6:
	          enemy6Sprite.drawCentered(gfx, (enemyX[slot]>>6), (enemyY[slot]>>6) - scrollOffset);
	          queueSprite(enemyX[slot], enemyY[slot], 5, 0);
	          break;
	        case 7:
	          // Unarmed mines (state 0) hold frame 0; armed mines change frame every two painted
	          // frames.
	          if (type == 43 || type == 44) {
	            int animation = (frameCount >> 1)&1;
	            if (enemyState[slot] == 0)
	               animation = 0;
	            if (stage == 5)
	              penguinSprite.drawCentered(gfx, (enemyX[slot]>>6), (enemyY[slot]>>6) - scrollOffset);
	            else {
	              mineSprite.drawFrameCentered(gfx, (enemyX[slot]>>6), (enemyY[slot]>>6) - scrollOffset, animation);
	              queueSprite(enemyX[slot], enemyY[slot], 6, 0);
	            }
	            break;
	          } 
	          break;
	        case 8:
	          // The frame matches the dirX/dirY index of the tank's motion: 49 drives right (2),
	          // 50 left (6), 51 down-left (5), 52 down-right (3), 53 down (4) and 54 up (0).
	          cy = 2;
	          if (enemyType[slot] == 50)
	            cy = 6;
	          if (enemyType[slot] == 51)
	            cy = 5;
	          if (enemyType[slot] == 52)
	            cy = 3;
	          if (enemyType[slot] == 53)
	            cy = 4;
	          if (enemyType[slot] == 54)
	            cy = 0;
	          tankSprite.drawFrameCentered(gfx, (enemyX[slot]>>6), (enemyY[slot]>>6) - scrollOffset, cy);
	          
	          break;
	        case 100:
	          // The stage-4 body is drawn at bossIndex's position.
	          bossSprites[0].drawCentered(gfx, (enemyX[bossIndex]>>6) , (enemyY[bossIndex]>>6) - scrollOffset);
	          queueSprite(enemyX[slot], enemyY[slot], 10, 0);
	          break;
	        case 101:
	          if (enemyHp[slot] > 0) {
	            int bx = (enemyX[bossIndex]>>6) - (bossSprites[0].frameWidth>>1);
	            int by = (enemyY[bossIndex]>>6) - (bossSprites[0].frameHeight>>1);
	            // Boss parts are placed from the body's top-left corner in pixels. The
	            // offset table is indexed by slot, so these parts must sit in slots 0..4.
	            // Positions are turned back into 1/64 px after drawing, and the update step reads
	            // the positions set here.
	            enemyX[slot] = bx + stage4PartOffsets[slot*2];
	            enemyY[slot] = by + stage4PartOffsets[slot*2 + 1];
	            bossSprites[1].drawFrameCentered(gfx, enemyX[slot], enemyY[slot] - scrollOffset, frameCount % bossSprites[1].columns);
	            enemyX[slot] = enemyX[slot]<<6;
	            enemyY[slot] = enemyY[slot]<<6;
	          } 
	          break;
	        case 110:
	          bossSprites[0].drawCentered(gfx, (enemyX[bossIndex]>>6), (enemyY[bossIndex]>>6) - scrollOffset);
	          queueSprite(enemyX[slot], enemyY[slot], 11, 0);
	          break;
	        case 111:
	        case 121:
	          if (enemyHp[slot] <= 0)
	            break;
	          // Parts of stage 1 (111) and stage 2 (121) follow the body in the same way as the
	          // stage-4 parts above.
	          cx = (enemyX[bossIndex]>>6) - (bossSprites[0].frameWidth>>1);
	          cy = (enemyY[bossIndex]>>6) - (bossSprites[0].frameHeight>>1);
	          if (enemyType[slot] == 121) {
	            enemyX[slot] = cx + stage2PartOffset[0];
	            enemyY[slot] = cy + stage2PartOffset[1];
	          } else {
	            // stage1PartOffsets is also indexed by slot, so these parts must sit in the low slots
	            // the boss spawn gives them.
	            enemyX[slot] = cx + stage1PartOffsets[slot*2];
	            enemyY[slot] = cy + stage1PartOffsets[slot*2 + 1];
	          } 
	          // enemyLink is the frame to draw. A stage-2 part spawns with -1 and stays hidden
	          // until the body sets it to 1.
	          if (enemyLink[slot] >= 0) {
	            drawSpriteTrail(gfx, (enemyX[slot]), (enemyY[slot])- scrollOffset, (playerX>>6), (playerY>>6) - scrollOffset, 12, 1);
	            bossSprites[1].drawFrameCentered(gfx, (enemyX[slot]), (enemyY[slot])- scrollOffset, enemyLink[slot]);
	          } 
	          enemyX[slot] = (enemyX[slot])<<6;
	          enemyY[slot] = (enemyY[slot])<<6;
	          break;
	        case 120:
	          // The stage-2 body shows frame 1 in state 2 (leaving) and state 3 (part exposed).
	          frame = 0;
	          if (enemyState[slot] > 1)
	            frame = 1;
	          bossSprites[0].drawFrameCentered(gfx, (enemyX[bossIndex]>>6), (enemyY[bossIndex]>>6) - scrollOffset, frame);
	          break;
	        case 130:
	          // The ray shows while the body's countdown enemyParam lies strictly between
	          // enemySpeed/6 and enemySpeed/3. With the spawned speed of 100, that means countdown
	          // values 17 to 32. updateEnemies applies the ray's damage over the same window.
	          if (enemyParam[slot] > enemySpeed[slot] / 6 && enemyParam[slot] < enemySpeed[slot] / 3) {
	            expand = (enemyX[slot]>>6)+ bossOffsets[2] - (bossSprites[0].frameWidth>>1);
	            int py = (enemyY[slot]>>6)-(bossSprites[0].frameHeight>>1) +bossOffsets[3]+ frameCount%raySprite.frameHeight;
	            // Tiles the ray image straight down from its origin, shifted by frameCount modulo
	            // the tile height, until it passes two tiles below the screen.
	            for (; py - scrollOffset <= screenHeight+(raySprite.frameHeight<<1); py += raySprite.frameHeight)
	              raySprite.drawCentered(gfx, expand, py - scrollOffset);
	          } 
	          bossSprites[0].drawCentered(gfx, (enemyX[bossIndex]>>6), (enemyY[bossIndex]>>6) - scrollOffset);
	          queueSprite(enemyX[slot], enemyY[slot], 12, 0);
	          break;
	        case 131:
	          // The stage-3 part is pinned to the body at bossOffsets[0..1]. This case writes slot
	          // 0 directly, because spawnBoss always puts the part there.
	          int px = (enemyX[bossIndex]>>6) - (bossSprites[0].frameWidth>>1) +bossOffsets[0];
	          int py = (enemyY[bossIndex]>>6)-(bossSprites[0].frameHeight>>1) + bossOffsets[1];
	          enemyX[0] = px<<6;
	          enemyY[0] = py<<6;
	          // The part image is drawn only on a frame where its health differs from the value
	          // stored at the last draw. spawnBoss sets both to 300, so it first shows after it is
	          // damaged.
	          if (enemyState[slot] != enemyHp[slot]) {
	            enemyState[slot] = enemyHp[slot];
	            bossSprites[1].drawCentered(gfx, px, py - scrollOffset);
	          } 
	          break;
	        case 140:
	          bossSprites[0].drawCentered(gfx, (enemyX[bossIndex]>>6), (enemyY[bossIndex]>>6) - scrollOffset);
	          queueSprite(enemyX[slot], enemyY[slot], 14, 0);
	          
	          // Piece 5 is centred above the body and overlaps its top edge by 5 px.
	          cx = (enemyX[bossIndex]>>6) - (bossSprites[5].frameWidth>>1);
	          cy = ((enemyY[bossIndex]>>6) - scrollOffset) - (bossSprites[0].frameHeight>>1) - bossSprites[5].frameHeight+5;
	          bossSprites[5].draw(gfx, cx, cy);
	          // cx and cy are screen pixels, so scrollOffset is added back before converting to
	          // 1/64 units, and queueSprite subtracts it again. The shift binds looser than
	          // addition, so the whole sum is shifted.
	          queueSprite(cx + (bossSprites[5].frameWidth>>1)<<6, cy + (bossSprites[5].frameHeight>>1) + scrollOffset<<6, 17, 0);
	          
	          // The two frames of bossSprites[4] hang from the upper left and upper right corners
	          // of the body, overlapping it by 7 px.
	          int x2 = (enemyX[bossIndex]>>6)-(bossSprites[0].frameWidth>>1);
	          x2 -= (bossSprites[4].frameWidth)-7;
	          int y2 = ((enemyY[bossIndex]>>6)- scrollOffset) - bossSprites[4].frameHeight;
	          bossSprites[4].drawFrame(gfx, x2, y2, 0);
	          queueSprite(x2 + (bossSprites[4].frameWidth>>1)<<6, y2 + (bossSprites[4].frameHeight>>1) + scrollOffset<<6, 16, 0);
	          
	          x2 = (enemyX[bossIndex]>>6)+(bossSprites[0].frameWidth>>1)-7;
	          y2 = ((enemyY[bossIndex]>>6)- scrollOffset) - bossSprites[4].frameHeight;
	          bossSprites[4].drawFrame(gfx, x2, y2, 1);
	          queueSprite(x2 + (bossSprites[4].frameWidth>>1)<<6, y2 + (bossSprites[4].frameHeight>>1) + scrollOffset<<6, 16, 1);
	          
	          break;
	        case 141:
	          frame = 1;
	          // Linked segments use sprite 1. A chain tip (enemyLink -1) uses sprite 2 on an arm
	          // (enemyParam 0) or sprite 3 on the tail (enemyParam 1).
	          if (enemyLink[slot] == -1) {
	            if (enemyParam[slot] == 0)
	              frame = 2;
	            else
	              frame = 3;
	          } 
	          bossSprites[frame].drawCentered(gfx, (enemyX[slot]>>6), (enemyY[slot]>>6) - scrollOffset);
	          // Maps the sprite choice to its shadow sheet: 1 to 15, 2 to 18 and 3 to 13.
	          if (frame == 1)
	            frame = 15;
	          if (frame == 2)
	            frame = 18;
	          if (frame == 3)
	            frame = 13;
	          queueSprite(enemyX[slot], enemyY[slot], frame, 0);
	          break;
	      } 
	    }
	}
      
	/**
	 * Takes the first free slot of the 80 and does nothing when all are busy. A heat-seek effect
	 * lives heatSeekSprite.columns*8 frames, eight per image. Any other effect lives
	 * explodeSprite.columns*2-1 frames, two per image.
	 */
	private void spawnEffect(int x, int y, int type, boolean big) {
		bigExplosion = big;
		for (int i = 0; i < 80; i++) {
	      if (effectType[i] == 0) {
	        effectType[i] = type;
	        effectX[i] = x>>6;
	        effectY[i] = y>>6;
	        if (type == 3)
	          effectTimer[i] = heatSeekSprite.columns << 3;
	        else
	          effectTimer[i] = explodeSprite.columns * 2 - 1;
	        effectCount++;
	        break;
	      } 
	      
	    } 
	    }

	/**
	 * With full false it draws only the type-2 remnants, which paint calls before shadows and
	 * enemies. With full true it draws and ages explosions and heat-seek trails above them. Each
	 * pass stops after effectCount counted effects.
	 */
	private void drawExplosions(Graphics gfx, boolean full) {
		int drawn = 0;
	    if (full) {
	      for (int i = 0; i < 80; i++) {
	        if (drawn == effectCount)
	          break; 
	        if (effectType[i] == 0)
	          continue; 
	        if (effectType[i] == 1) {
	          drawn++;
	          // The frame is columns - timer/2 - 1; with 9 columns the timer runs 17 down to 0,
	          // giving frames 0 to 8. The small sheet scales that frame by its own column count,
	          // so its 2 columns turn 0..8 into 0..1.
	          if (bigExplosion)
	            explodeSprite.drawFrameCentered(gfx, effectX[i], effectY[i] - scrollOffset, explodeSprite.columns - effectTimer[i] / 2 - 1);
              else
	            smallExplodeSprite.drawFrameCentered(gfx, effectX[i], effectY[i] - scrollOffset, (explodeSprite.columns - effectTimer[i] / 2 - 1) * smallExplodeSprite.columns / explodeSprite.columns);
	          // An expired explosion frees its slot and is removed from both the running count and
	          // effectCount.
	          if (--effectTimer[i] < 0) {
	            effectType[i] = 0;
	            effectCount--;
	            drawn--;
	          } 
	        } 
	        // A heat-seek trail draws frame timer/8 and frees its slot once that frame goes
	        // negative.
	        if (effectType[i] == 3) {
	          int frame = --effectTimer[i] / 8;
	          if (frame >= 0) {
	             heatSeekSprite.drawFrameCentered(gfx, effectX[i], effectY[i] - scrollOffset, frame);
	          }
	          else
	            effectType[i] = 0; 
	        } 
	      }
	      return;
	    } 
	    for (int i = 0; i < 80; i++) {
	      if (drawn == effectCount)
	        break;
	      if (effectType[i] == 0)
	        continue;
	      if (effectType[i] == 2) {
	        drawn++;
	        enemy0Sprite.drawFrameCentered(gfx, effectX[i], effectY[i] - scrollOffset, 1);
	        // Remnants stay put in world space, so they drift down the screen as the view scrolls.
	        // They are freed 20 px below the bottom.
	        if (effectY[i] - scrollOffset > screenHeight+20) {
	          effectType[i] = 0;
	          effectCount--;
	          drawn--;
	        } 
	      } 
	    } 
	    
	    }

	/**
	 * Draws a row of missileSprite frames from (sx,sy) toward (tx,ty), one every half frame width,
	 * until length pixels are covered. With an 8 px frame and length 15 it draws at 0, 4, 8 and 12
	 * px along the line. The steps accumulate in 1/64 px.
	 */
	private void drawSpriteTrail(Graphics gfx, int sx, int sy, int tx, int ty, int length, int frame) {
		if (sx == tx && sy == ty)
	      return; 
	    int dx = tx - sx;
	    int dy = ty - sy;
	    int segment = missileSprite.frameWidth >> 1;
	    int len = isqrt(dx*dx + dy*dy);
	    if (len == 0)
	      return; 
	    int lx = (dx * segment << 6)/len;
	    int ly = (dy * segment << 6)/len;
	    int cx = sx<<6;
	    int cy = sy<<6;
	    
	    for (int i = 0; i < length; i += segment) {
	      missileSprite.drawFrameCentered(gfx, cx>>6, cy>>6, frame);
	      cx += lx;
	      cy += ly;
	    }
	    
	    }

	/**
	 * Draws value right-aligned, where x is the left edge of the last digit, and the digits run
	 * leftward 6 px apart. For example, 305 at x 165 puts 5 at 165, 0 at 159 and 3 at 153. Zero
	 * draws a single 0; a negative value draws nothing.
	 */
	private void drawNumber(Graphics gfx, int x, int y, int value) {
		if (value < 0) {
	      return;
	    }
	    int spacing = 6;
	    int keepGoing = 1;
	     
	    while ((keepGoing != 0)) {
	    	digitSprite.drawFrame(gfx, x, y, value % 10);
	      x -= spacing;
	      value /= 10;
	      if (value == 0)
	        keepGoing = 0;
	    }
	    }

	/**
	 * Draws the shadows queued during the previous paint, shifted left and down by spriteOffset,
	 * then empties the queue for drawEnemies to refill.
	 */
	private void drawQueuedSprites(Graphics gfx) {
		for (int i = 0; i < queuedCount; ++i)
	      tileSprites[queuedSprite[i]].drawFrameCentered(gfx, queuedX[i] - spriteOffset, queuedY[i]+spriteOffset, queuedFrame[i]);
	    queuedCount = 0;
	    }

	/**
	 * Returns the first group 1..16 that has no living members, or 0 when all are busy. Group 0 is
	 * also the boss group, so waves that find no free group share it.
	 */
	private int findFreeGroup() {
		for (int i = 1; i < 17; ++i)
	      if (groupAlive[i] <= 0)
	        return i;
	    return 0;
	    }

	/**
	 * Calls input.startPlayer(1), frees the slot and recounts enemyCount by scanning all 40 slots,
	 * so the count stays exact whatever the order of removal. The caller handles group counters,
	 * and the slot's other arrays keep their old values.
	 */
	private void removeEnemy(int index) {
		input.startPlayer(1);
	    enemyType[index] = 0;
	    int active = 0;
	    for (int i = 0; i < 40; ++i)
	      if (enemyType[i] != 0)
	        active++;
	    enemyCount = active;
	    }

   /**
    * Resets the playfield for a stage. Spawn entries and tiles are loaded through the level, the
    * scroll is set to the bottom of the map, the player is placed below the screen with
    * scrollingIn set, and every slot array is emptied. canvas.setProgress reports the steps.
    */
   final void startStage(int stage) {
      canvas.setProgress(0);
      finished = false; 
      input.setCurrentIndex(0);
      // Gives the new life its shadow offset; see deathTimer.
      deathTimer = (spriteOffset); 
      scrollingIn = true;
      scrollingOut = false; 
      levelEnding = false; 
      queuedCount = 0; 
      this.stage = stage; 
      pathIndex = 0; 
      // Copies the level's spawn entries, stored as x,y,type triples, into the path arrays, which
      // hold at most 200. update consumes them from the end while tileRow falls, so the entries
      // are expected in ascending row order.
      if (stage != 5) { 
         level.loadLevel(stage);
         System.out.println("layer1:" + level.entityCount);
         int p = 0;
         for (pathIndex = 0; pathIndex < level.entityCount; pathIndex++) {
            pathX[pathIndex] = level.entities[p++];
            pathY[pathIndex] = level.entities[p++];
            pathType[pathIndex] = level.entities[p++];
         }
         // After the loop pathIndex equals entityCount. Stepping back lands on the last entry, or
         // on -1 when the list is empty.
         pathIndex--;
      } else {
         // Stage 5 borrows level 4's layout, fills every cell with tile 18 and uses no spawn
         // entries; its waves are random.
         level.loadLevel(4); 
      } 
      
      canvas.setProgress(40); 
      if (stage == 5) {
    	  level.loadTiles(4);
    	  for (int x = 0; x < level.mapWidth; x++) {
    		  for (int y = 0; y < level.mapHeight; y++)
    			  level.map[x][y] = 18;    			  
    	  }
      }
      else  
    	  level.loadTiles(stage); 
      canvas.setProgress(50); 
      canvas.setProgress(60); 
      canvas.setProgress(70); 
      canvas.setProgress(80); 
      // For example, mapHeight 100, tileSize 16 and a 220 px screen start the stage at 1600-220-16
      // = 1364.
      maxScroll = level.mapHeight*level.tileSize-screenHeight-level.tileSize; 
      level.scrollTo(0, maxScroll); 
      // screenWidth<<5 is half the width in 1/64 units, the horizontal centre. Vertically the ship
      // starts two frame heights below the bottom edge of the view and scrolls in from there.
      playerX = (screenWidth<<5);
      playerY = ((level.tileRow*level.tileSize) + level.offsetY) + screenHeight + (playerSprite.frameHeight<<1);
      playerY = (playerY<<6);
      // Fills the trail with the start position, so the trailing sprites begin on the ship.
      trail.fill(playerX>>6,playerY>>6); 
      canvas.setProgress(85);
      velX = 0; 
      velY = 0;
      energy = maxEnergy; 
      fuel = maxFuel; 
      canvas.setProgress(90); 
      enemyCount = 0; 
      // Restores the identity draw order, so slot order is the draw order until the first spawn
      // sorts it.
      for (int i = 0; i < 40; i++) {
         enemyType[i] = 0; 
         enemyOrder[i] = i;
      }
      bulletCount = 0;
      for (int i = 0; i < 40; i++)
         bulletKind[i] = 0;
      
      effectCount = 0; 
      for (int i = 0; i < 80; i++)
         effectType[i] = 0;
      
      // Group sums start at -1 (no reward) until spawnWave claims a group and sets its sum to 0.
      for (int i = 0; i < 17; i++) {
         groupAlive[i] = 0;
         groupHealthSum[i] = -1;
      }
      for (int i = 0; i < 15; i++)
         pickupType[i] = -1;
      
      pickupCount = 0;
      bossActive = false; 
      bossSpawned = false; 
      canvas.setProgress(95); 
      input.pauseSound(); 
      loaded = true;   
   }


   /**
    * Loads the chosen ship's sprite and shot sheet and sets its stats; it must run before
    * startStage. Ship 0 has top speed 384 (6 px per frame) with 1500 fuel, and ship 2 has 256 (4
    * px) with 3000 fuel and more energy. Any other value only loads the sprite and resets bombs,
    * the fire timer and the weapon.
    */
   final void selectShip(int ship) {

      playerSprite = new SpriteSheet("/gfx/player_" + ship + ".png", 5, 1, true); 
	  bombs = 2; 
       shootTimer = 10;
       weaponIndex=0;
       
       if (ship == 0) {
           shotSprite = new SpriteSheet("/gfx/shots1.png", 2, 6, true);
           maxFuel=1500;
           scrollSpeed=384; 
           thrustAccel = 90;
           maxEnergy = 10; 
       }
       if (ship == 1) {
           shotSprite = new SpriteSheet("/gfx/shots2.png", 2, 6, true);
           maxFuel=2500;
           scrollSpeed=320;
           thrustAccel = 80;
           maxEnergy = 13; 
       }
       if (ship == 2) {
           shotSprite = new SpriteSheet("/gfx/shots3.png", 2, 6, true);
           maxFuel=3000;
           scrollSpeed=256;
           thrustAccel = 70;
           maxEnergy = 15; 
       }
   }

	/**
	 * Adds value to the score and drops a pickup at world pixel (x,y). A value under 5 always
	 * gives a bomb pickup (type 11). A larger value rolls its type from the stage's bonusWeights
	 * row and adds four times the value again, so a group worth 60 scores 300 in all. When all 15
	 * slots are busy, the score is still added but nothing drops.
	 */
	private void spawnPickup(int x, int y, int value) {
		 score += value;
	      int type = 11;
	      if (value >= 5) { 
	          int i = 0;
	          int roll = randomInRange(0, 99);
	          // i advances while the roll reaches the next running threshold, so type is the first
	          // i whose threshold exceeds the roll. The final weight of 99 pushes the last
	          // threshold past 99 in every row, so the loop ends inside the row.
	          for (int thr = bonusWeights[stage][0]; roll >= thr; thr += bonusWeights[stage][++i]);
	          type = i;
	      } 
	      if (type != 11)
	         score += value<<2;
	      for (int i = 0; i < 15; i++) {
	         if (pickupType[i] < 0) {
	            pickupCount++;
	            pickupType[i] = type;
	            pickupX[i] = x;
	            pickupY[i] = y;
	            pickupAnim[i] = 0;
	            pickupAnimStep[i] = 1;
	            pickupLife[i] = pickupLifeMax;
	            // Bomb pickups last half as long.
	            if (type == 11)
	               pickupLife[i] = pickupLife[i]>>1;
	            break;
	         } 
	         
	      }
	      }

	/**
	 * Returns a value from min to max inclusive: nextInt % n lies in -(n-1)..(n-1), and its
	 * absolute value lies in 0..n-1.
	 */
	private int randomInRange(int min, int max) {
		return min + Math.abs(random.nextInt()%(max-min+1));
	      }

	/**
	 * Fills the first free slot of the 40 and returns its index. It returns -1 when no slot is
	 * free or while bombMode 4 runs, an attack that clears bullets and refuses new ones.
	 */
	private int spawnBullet(int kind, int frame, int x, int y, boolean canHitPlayer, int damage, int vx, int vy) {
		if (specialPhase&&bombMode==4) return -1; 
	    for (int i = 0; i < 40; i++) {
	      if (bulletKind[i] == 0) {
	        bulletKind[i] = kind;
	        bulletFrame[i] = frame;
	        bulletX[i] = x;
	        bulletY[i] = y;
	        bulletHitsPlayer[i] = canHitPlayer;
	        bulletDamage[i] = damage;
	        bulletVX[i] = vx;
	        bulletVY[i] = vy;
	        bulletCount++;
	        return i;
       
      } 
    } 
    return -1;
    }

	/**
	 * Takes the first free slot of the 40, joins it to group and returns the slot, or -1 when none
	 * is free. Boss pieces (type 100 and up) start with 1 health and add nothing to the group sum;
	 * spawnBoss overwrites their health. The state, timer, param, speed and link arguments fill
	 * the per-type registers.
	 */
	private int spawnEnemy(int x, int y, int type, int state, int timer, int param, int speed, int link, int hr, int group, int depth) {
		for (int i = 0; i < 40; i++) {
	        if (enemyType[i] == 0) {
	           groupAlive[group]++;
	           enemyGroup[i] = group;
	           enemyCanHit[i] = true; 
	           enemyX[i] = x;
	           enemyY[i] = y;
	           enemyType[i] = type;
	           enemyState[i] = state;
	           enemyTimer[i] = timer;
	           enemyParam[i] = param;
	           enemySpeed[i] = speed;
	           enemyLink[i] = link;
	           if (type < 100) {
	            if (stage == 5)
	               enemyHp[i] = enemyHealth[type];
	            else
	               enemyHp[i] = enemyHealth[type] + stage;
	            groupHealthSum[group] += enemyHealth[type];
	           } else {
	             enemyHp[i] = 1;
	           } 
	           enemyHitRadius[i] = hr;
	           enemyDepth[i] = depth;
	           // Re-sorts the draw order on every spawn. An empty slot keeps its old depth, which
	           // has no effect because drawEnemies skips type 0.
	           sortEnemyOrder();
	           enemyCount++;
	          return i;
	        } 
	    } 
	    return -1;
	    }

	/**
	 * Creates the enemies for one spawn entry at map cell (column,row), all in a newly claimed
	 * group. The type 1..54 picks a family; several families place one or more mines under a
	 * carrier, and each family packs its own meaning into the spawnEnemy registers.
	 */
	private void spawnWave(int column, int row, int type) {
		int group = findFreeGroup();
	    groupAlive[group] = 0;
	    groupHealthSum[group] = 0;
	    // Horizontal centre and top edge of the cell, in world pixels.
	    int cx = column*level.tileSize + (level.tileSize>>1);
	    int cy = row*level.tileSize;
	    // Types 1..6: one stationary gun that waits 60 frames before its first shot, then fires
	    // every 20 frames (14 for type 6). param = type-1 selects the firing rhythm in
	    // updateEnemies.
	    if (type >= 1 && type <= 6) {
	      int hr = enemy0Sprite.frameWidth*enemy0Sprite.frameWidth<<4;
	      int interval = 20;
	      if (type == 6)
	        interval = 14;
	      spawnEnemy(cx<<6, cy<<6, type, 60, interval, type - 1, 0, 0, hr, group, 0);
	      
	    } 
	    // Types 7..18: formation ships. Types 13..18 use the enemy2 sheet and otherwise behave
	    // like 7..12 (flip 6).
	    if (type >= 7 && type <= 18) {
	      int moveType = type;
	      int flip = 0;
	      if (moveType > 12) {
	        moveType -= 6;
	        flip = 6;
	      } 
	      int hr;
	      if (flip == 0)
	        hr = enemy1Sprite.frameWidth*enemy1Sprite.frameWidth<<4;
	      else
	        hr = enemy2Sprite.frameWidth*enemy2Sprite.frameWidth<<4;
	      // Formations ignore the cell column and place ships in screen cells, with x starting at
	      // cellSize.
	      int dx = cellSize<<6;
	      int baseX = dx;
	      int baseY = cy<<6;
	      // Five ships in a diagonal, each one cell right of and one cell above the ship before
	      // it.
	      if (moveType < 11) {
	        for (int i = 0; i < 5; i++) {
	          spawnEnemy(baseX, baseY, type, 0, 0, 0, 0, 0, hr, group, 50);
	          baseX += dx;
	          baseY -= dx;
	        } 
	      }
	      // Two ships at half a cell and 5.5 cells. The ±128 in enemyParam sets which way type 11
	      // shots lean.
	      if (moveType == 11) {
	        spawnEnemy(baseX - dx/2, baseY, type, 0, 0, 128, 0, 0, hr, group, 50);
	        spawnEnemy(baseX + dx*9/2, baseY, type, 0, 0, -128, 0, 0, hr, group, 50);
	      } 
	      // A linked pair four cells apart. The first ship stores the second's slot in enemyParam,
	      // and the second stores -1. If the second cannot spawn, the first becomes a plain type 7
	      // (or 13) ship.
	      if (moveType == 12) {
	        int first = spawnEnemy(baseX, baseY, type, 0, 0, 0, 0, 0, hr, group, 50);
	        if (first >= 0) {
	          int second = spawnEnemy(baseX + dx*4, baseY, type, 0, 0, -1, 0, 0, hr, group, 50);
	          if (second < 0) {
	            enemyType[first] = 7 + flip;
	          } else {
	        	  enemyParam[first] = second; 
	          } 		           
	        } 
	      } 
	    } 
	    // Types 19..24: single enemy3 ships. delay is the number of frames before the first state
	    // change, burst (enemyParam) the spread shots fired once on stopping, aimedShots
	    // (enemyLink) the aimed shots allowed later, and 150 the descent per frame.
	    if (type >= 19 && type <= 24) {
	      int hr = enemy3Sprite.frameWidth*enemy3Sprite.frameWidth<<4;
	      int delay = screenHeight/20;
	      int burst = 1;
	      int aimedShots = 1;
	      int startState = 0;
	      int baseY = cy<<6;
	      if (type == 20) {
	        burst = 0;
	        aimedShots = 4;
	      } 
	      if (type == 21 || type >= 23) {
	        delay = screenHeight/6;
	        burst = 0;
	        aimedShots = 5;
	      } 
	      // Type 22 starts 1.5 screens below the cell in state 5 and climbs, firing upward.
	      if (type == 22) {
	        startState = 5;
	        aimedShots = 0;
	        burst = 0;
	        baseY += screenHeight*3>>1<<6;
	      } 
	      spawnEnemy(cx<<6, baseY, type, startState, delay, burst, 150, aimedShots, hr, group, 200);
	    } 
	    // Types 37, 39 and 41: a carrier with one mine, 1.5 screens below the cell. The mine
	    // spawns first and is made unhittable; the carrier keeps its slot in enemyState and -1 in
	    // timer and param.
	    if (type == 37 || type == 39 || type == 41) {
	      int y = (cy<<6) + (screenHeight*3>>1<<6);
	      int mine = spawnEnemy(cx<<6, y, 43, 0, 0, 0, 0, 0, mineSprite.frameWidth*mineSprite.frameWidth<<3, group, 202);
	      if (mine >= 0) enemyCanHit[mine] = false;
	      spawnEnemy(cx<<6, y, type, mine, -1, -1, 0, 0, enemy6Sprite.frameWidth*enemy6Sprite.frameWidth<<4, group, 200);
	    } 
	    // Types 38, 40 and 42: a carrier with three mines. Each mine keeps its x,y offset from the
	    // carrier in enemyTimer and enemyParam: centre, then a frame width left or right and half
	    // a height below. The carrier keeps the three slots in state, timer and param.
	    if (type == 38 || type == 40 || type == 42) {
	      int y = (cy<<6) + (screenHeight*3>>1<<6);
	      int hr = mineSprite.frameWidth*mineSprite.frameWidth<<3;
	      int offsetX = mineSprite.frameWidth<<6;
	      int offsetY = mineSprite.frameHeight<<5;
	      int mine1 = spawnEnemy(cx<<6, y, 43, 0, 0, 0, 0, 0, hr, group, 202);
	      if (mine1 >= 0) enemyCanHit[mine1] = false;
	      int mine2 = spawnEnemy(cx<<6, y, 43, 0, -offsetX, offsetY, 0, 0, hr, group, 201);
	      if (mine2 >= 0) enemyCanHit[mine2] = false;
	      int mine3 = spawnEnemy(cx<<6, y, 43, 0, offsetX, offsetY, 0, 0, hr, group, 201);
	      if (mine3 >= 0) enemyCanHit[mine3] = false;
	      spawnEnemy(cx<<6, y, type, mine1, mine2, mine3, 0, 0, enemy6Sprite.frameWidth*enemy6Sprite.frameWidth<<4, group, 200);
	    } 
	    // Type 43 is a lone unarmed mine with hit radius 1; type 44 below starts armed (state 1).
	    if (type == 43) {
	      int mine = spawnEnemy(cx<<6, cy<<6, type, 0, 0, 0, 0, 0, 1, group, 201);
	      if (mine >= 0) enemyCanHit[mine] = false;
	    } 
	    if (type == 44) {
	      int mine = spawnEnemy(cx<<6, cy<<6, type, 1, 0, 0, 0, 0, mineSprite.frameWidth*mineSprite.frameWidth<<3, group, 201);
	      if (mine >= 0) enemyCanHit[mine] = false;
	    } 
	    if (type >= 31 && type <= 36) {
	      spawnEnemy(cx<<6, cy<<6, type, 0, 0, 0, 0, 0, enemy5Sprite.frameWidth*enemy5Sprite.frameWidth<<4, group, 240); 
	    } 
	    // Types 25..30: enemy4 ships start heading down-right (state 3). screenWidth/8 frames sets
	    // the turn interval (param), the firing interval (link) and the first countdown of each.
	    if (type >= 25 && type <= 30) {
	      int hr = enemy4Sprite.frameWidth*enemy4Sprite.frameWidth<<4;
	      int period = screenWidth>>3;
	      spawnEnemy(cx<<6, cy<<6, type, 3, period, period, period, period, hr, group, 230);
	    } 
	    // Types 49..54: tanks with an 8-frame wait, 8 frames between homing shots and 3 shots.
	    // Type 54 starts 1.5 screens lower and drives up.
	    if (type >= 49 && type <= 54) {
	      int hr = tankSprite.frameWidth*tankSprite.frameWidth<<4;
	      if (type == 54)
	        cy += screenHeight*3>>1;
	      spawnEnemy(cx<<6, cy<<6, type, 0, 8, 8, 3, 0, hr, group, 230);
	    } 
	    }

	/**
	 * Replaces every enemy with the current stage's boss. The parts are spawned first into slots 0
	 * upward and the body last, and the slot-indexed offset tables and bossIndex depend on that
	 * layout. The clearing loops make sure the low slots are empty.
	 */
	private void spawnBoss() {
		 halfWidth = screenWidth>>2;
	      halfHeight = screenHeight>>2;
	      attackTimer = 10;
	      // Stage 4: five contact-damage parts in slots 0..4 with 135 health each, and the body in
	      // slot 5.
	      if (stage == 4) {
	         for (int i = 0; i < 40; i++)
	            enemyType[i] = 0;
	         bossSprites[0] = new SpriteSheet("/gfx/boss_0.png", 1, 1, true);
	         bossSprites[1] = new SpriteSheet("/gfx/boss_0_0.png", 5, 1, true);
	         bossIndex = 5;
	         int hr = bossSprites[1].frameWidth*bossSprites[1].frameWidth<<3;
	         int i;
	         for (i = 0; i < 5; i++) {
	            spawnEnemy(0, 0, 101, 0, 0, 0, 0, 0, hr, 0, 101);
	            enemyHp[i] = 135;
	         } 
	         // The shift binds after the addition, so the body starts its full height above the
	         // top of the view, centred horizontally.
	         spawnEnemy(screenWidth<<5, -bossSprites[0].frameHeight+scrollOffset<<6, 100, 0, 0, 0, 0, 0, 0, 0, 100);
	         enemyCanHit[5] = false;
	      } 
	      // Stage 1: five gun parts in slots 0..4 that all wait 40 frames before the first shot.
	      // Rows 0 and 3 have 39 health and fire every 80 frames; the others have 135 and fire
	      // every 200+2*row.
	      if (stage == 1) {
	         for (int i = 0; i < 40; i++)
	            enemyType[i] = 0;
	         bossSprites[0] = new SpriteSheet("/gfx/boss_1.png", 1, 1, true);
	         bossSprites[1] = new SpriteSheet("/gfx/boss_1_1.png", 2, 1, true);
	         bossIndex = 5;
	         int hr = missileSprite.frameWidth*missileSprite.frameWidth<<6;
	         for (int row = 0; row < 5; row++) {
	            int del = 200 + row*2;
	            int hp = 135;
	            if (row == 0 || row == 3) {
	               del = 80;
	               hp = 39;
	            } 
	            spawnEnemy(0, 0, 111, 0, 0, 40, del, 0, hr, 0, 60);
	            enemyHp[row] = hp;
	         } 
	         spawnEnemy(screenWidth<<5, -bossSprites[0].frameHeight+scrollOffset<<6, 110, 0, 0, 0, 0, 0, 0, 0, 50);
	         enemyCanHit[5] = false;
	      } 
	      // Stage 2: one part in slot 0 and the body in slot 1. The part starts unhittable with
	      // link -1 until the body opens it.
	      if (stage == 2) {
	         for (int i = 0; i < 40; i++)
	            enemyType[i] = 0;
	         bossSprites[0] = new SpriteSheet("/gfx/boss_2.png", 2, 1, true);
	         bossIndex = 1;
	         bossSprites[1] = new SpriteSheet("/gfx/boss_1_1.png", 2, 1, true);
	         spawnEnemy(0, 0, 121, 0, 0, 25, 67, -1, bossSprites[1].frameWidth*bossSprites[1].frameWidth<<3, 0, 30);
	         enemyCanHit[0] = false;
	         enemyHp[0] = 90;
	         spawnEnemy(screenWidth<<5, -bossSprites[0].frameHeight+scrollOffset<<6, 120, 0, 0, 0, 0, 0, 0, 0, 20);
	         enemyCanHit[1] = false;
	      } 
	      // Stage 3: a part with 300 health in slot 0 and the body in slot 1. The body's
	      // enemySpeed of 100 is the length of its attack cycle.
	      if (stage == 3) {
	         for (int i = 0; i < 40; i++)
	            enemyType[i] = 0;
	         bossSprites[0] = new SpriteSheet("/gfx/boss_3.png", 1, 1, true);
	         bossIndex = 1;
	         bossSprites[1] = new SpriteSheet("/gfx/boss_3_1.png", 2, 1, true);
	         spawnEnemy(0, 0, 131, 300, 0, 0, 0, -1, bossSprites[1].frameWidth*bossSprites[1].frameWidth<<5, 0, 220);
	         enemyHp[0] = 300;
	         spawnEnemy(screenWidth<<5, -bossSprites[0].frameHeight+scrollOffset<<6, 130, 0, 0, 0, 100, 0, 0, 0, 200);
	         enemyCanHit[1] = false;
	      } 
	      // Stage 0 and stage 5: a jointed boss of 22 slots. enemyCount is reset here because the
	      // links, health and hittable flags below use enemyCount as the next free slot. The left
	      // arm takes slots 0..5, the right arm 6..11, the tail 12..20 and the body 21.
	      if (stage == 0 || stage == 5) {
	         for (int i = 0; i < 40; i++)
	            enemyType[i] = 0;
	         enemyCount = 0;
	         bossSprites[0] = new SpriteSheet("/gfx/boss_4_1.png", 1, 1, true);
	         bossSprites[1] = new SpriteSheet("/gfx/boss_4_2.png", 1, 1, true);
	         bossSprites[2] = new SpriteSheet("/gfx/boss_4_5.png", 1, 1, true);   
	         bossSprites[3] = new SpriteSheet("/gfx/boss_4_0.png", 1, 1, true);
	         bossSprites[4] = new SpriteSheet("/gfx/boss_4_3.png", 2, 1, true);
	         bossSprites[5] = new SpriteSheet("/gfx/boss_4_4.png", 1, 1, true); 
	         int hr = bossSprites[1].frameWidth*bossSprites[1].frameWidth<<5;
	         int baseX = (screenWidth<<5) + bossPartOffsets[0];
	         int baseY = (-bossSprites[0].frameHeight + scrollOffset<<6) + bossPartOffsets[1];
	         int dx = bossSprites[1].frameWidth<<5;
	         int dy = bossSprites[1].frameHeight<<5;
	         leftArmHead = 0;
	         int i;
	         // each arm is a chain of segments, every segment linked to the next one
	         for (i = 1; i < 6; i++) {
	            // Each segment stores its x,y offset to the next one in enemyState and enemyTimer,
	            // and links to slot enemyCount+1, which the next spawn takes. Linked segments are
	            // unhittable and have 9 health.
	            spawnEnemy(baseX, baseY, 141, -dx, dy, 0, 0, enemyCount + 1, hr, 0, 100 + i);
	            enemyCanHit[enemyCount - 1] = false;
	            enemyHp[enemyCount - 1] = 9;
	            baseX -= dx;
	            baseY += dy;
	         } 
	         // The arm tip keeps link -1, stays hittable and has 36 health; killing it exposes the
	         // segment before it.
	         spawnEnemy(baseX, baseY, 141, -dx, dy, 0, 0, -1, hr, 0, 100 + i);
	         enemyHp[enemyCount - 1] = 36;
	         // rightArmHead and tailHead hold the first slot of the right arm and of the tail. Slot
	         // 0 (leftArmHead) is the left arm. These heads are pinned to the body in the boss
	         // update.
	         rightArmHead = enemyCount;
	         baseX = (screenWidth<<5) + bossPartOffsets[4];
	         baseY = (-bossSprites[0].frameHeight + scrollOffset<<6) + bossPartOffsets[5];
	         dx = bossSprites[1].frameWidth<<5;
	         dy = bossSprites[1].frameHeight<<5;
	         for (i = 1; i < 6; i++) {
	            spawnEnemy(baseX, baseY, 141, dx, dy, 0, 0, enemyCount + 1, hr, 0, 100 + i);
	            enemyCanHit[enemyCount - 1] = false;
	            enemyHp[enemyCount - 1] = 9;
	            baseX += dx;
	            baseY += dy;
	         } 
	         spawnEnemy(baseX, baseY, 141, dx, dy, 0, 0, -1, hr, 0, 100 + i);
	         enemyHp[enemyCount - 1] = 36;
	         tailHead = enemyCount;
	         baseX = (screenWidth<<5) + bossPartOffsets[2];
	         baseY = (-bossSprites[0].frameHeight + scrollOffset<<6) + bossPartOffsets[3];
	         int tailDy = bossSprites[1].frameHeight<<5;
	         // The tail hangs straight down (state 0) with enemyParam 1, which selects the
	         // tail-tip image; its tip has 72 health.
	         for (i = 1; i < 9; i++) {
	            spawnEnemy(baseX, baseY, 141, 0, tailDy, 1, 0, enemyCount + 1, hr, 0, 100 + i);
	            enemyCanHit[enemyCount - 1] = false;
	            enemyHp[enemyCount - 1] = 9;
	            baseX += dx;
	            baseY += tailDy;
	         } 
	         spawnEnemy(baseX, baseY, 141, 0, tailDy, 1, 0, -1, hr, 0, 100 + i);
	         enemyHp[enemyCount - 1] = 72;
	         hr = bossSprites[0].frameWidth*bossSprites[0].frameWidth<<5;
	         // The body is spawned last, unhittable, with depth 99, so the segments (depths
	         // 101..109) draw over it.
	         spawnEnemy(screenWidth<<5, -bossSprites[0].frameHeight + scrollOffset<<6, 140, 0, 0, 0, 0, 0, hr, 0, 99);
	         enemyCanHit[enemyCount - 1] = false;
	         bossIndex = enemyCount - 1;
	      } 
	   }

	/**
	 * Aims a bullet between the player and (x,y). The offset is scaled to length 200, so speed 256
	 * gives 200 units (about 3.1 px) per frame. An enemy shot starts 800 units (12.5 px) from
	 * (x,y) toward the player. A player shot starts at the player and flies toward (x,y), using
	 * the negated vector.
	 */
	private int aimBullet(int kind, int frame, int x, int y,
			boolean canHitPlayer, int damage, int speed) {
		int dx = playerX - x;
        int dy = playerY - y;
        int dist = isqrt(dx * dx + dy * dy);
        int nx = (dx * 200) / dist;
        int ny = (dy * 200) / dist;
        int sx = x + nx * 4;
        int sy = y + ny * 4;
        int vx = (nx * speed) >> 8; 
        int vy = (ny * speed) >> 8;
        if (canHitPlayer)
            return spawnBullet(kind, frame, sx, sy, canHitPlayer, damage, vx, vy);
        return spawnBullet(kind, frame, playerX, playerY, canHitPlayer, damage, -vx, -vy);
	}

	/**
	 * Draws one frame in layers. The map, the type-2 remnants and the previous frame's shadows
	 * come first, then the player's shadow, enemies, ship, trail sprites and bomb visuals, then
	 * pickups, effects, bullets and the HUD. The pause screen and the HUD use fixed 176x220 pixel
	 * positions.
	 */
	public final void paint(Graphics gfx) {
      // The map is painted before the early returns, so the background still shows while hidden or
      // before the first update.
      level.paint(gfx,0,12);  
      level.paint(gfx,0,0);  
      // Everything drawn after this point shifts 6 px down.
      gfx.translate(0,6); 
      if (hidden) {
    	  return;
      } 
       if (!frameReady) {
          return;
       }
	   
       // The pause screen covers the frame with a black 176x220 rectangle and draws three images
       // over it.
       if (paused) {
		   int oldColor = gfx.getColor();
		   gfx.setColor(0);
		   gfx.fillRect(0, 0, 176, 220);
		   gfx.setColor(oldColor);
	      gfx.drawImage(pauseImage, (176 - pauseImage.getWidth()) / 2, 60, 0);
	      gfx.drawImage(exitImage, 2, 188, 0);
	      gfx.drawImage(continueImage, 136, 188,  0);
	      return;
	   } 
	   
      // Refreshes the world y of the top of the view; every draw below subtracts it.
      scrollOffset = (level.tileRow * level.tileSize) + level.offsetY;
      int shipFrame = 2;
      level.paint(gfx, 0, 0);
      
      // Remnants and the shadows queued during the previous paint go first, under every sprite.
      drawExplosions(gfx, false); 
      drawQueuedSprites(gfx); 
     
        
      int clearScreen = 0;
      if (playerSprite != null) {
          // Frame from sideways speed rounded to whole pixels: below -4 gives 0, -4..-1 gives 1, 0
          // gives 2, 1..4 gives 3 and above 4 gives 4. velX 384 rounds to 6 and gives frame 4.
          int tilt = (velX + 32)>>6;
          if (tilt < 0)
             shipFrame = 1;
          if (tilt < -4)
             shipFrame = 0;
          if (tilt >= 1) 
            shipFrame = 3;
          if (tilt > 4) 
            shipFrame = 4;
         // shadow of the selected ship
         tileSprites[GameCanvas.selectedPlane + 7].drawFrameCentered(gfx, (playerX>>6) - deathTimer,(playerY>>6) - scrollOffset + deathTimer,shipFrame);   
         // Enemies are drawn between the player's shadow and the ship, so the ship stays on top of
         // them.
         drawEnemies(gfx);
         playerSprite.drawFrameCentered(gfx, (playerX>>6), (playerY>>6) - scrollOffset,shipFrame); 
    
         // Visits trail.depth entries four apart in a ring that wraps at 28, starting at the head;
         // the first entry gets no shield sprite.
         int index = trail.head;
         for (int i = 0; i < trail.depth; i++) {   
            // During bombMode 2 each trail point also gets a two-pixel-wide line up to the top of
            // the screen. update places beam markers at the same points.
            if (bombMode == 2 && specialPhase) {
            	gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(255, 255, 255);
                setFadeColor(gfx, 2, frameCount % 8);
                gfx.drawLine(trail.firstValues[index], trail.secondValues[index], trail.firstValues[index], 0);
                gfx.drawLine(trail.firstValues[index] - 1, trail.secondValues[index], trail.firstValues[index] - 1, 0);
             
          } 
       if (i > 0)
             shieldSprite.drawCentered(gfx, trail.firstValues[index], trail.secondValues[index]);
            index = (index + 4)%28; 
         } 
         // bombMode 4 draws vertical lines spreading out from the screen centre during its first
         // half and a white screen during its second. These match the damage half and the
         // bullet-clearing half in update.
         if (specialPhase && bombMode == 4) {
            
            int index2 = 0;
            int extraTime = bombAttackTime[4] - bombTimeLeft;
            gfx.setClip(0, 0, screenWidth, screenHeight);
            if (bombTimeLeft > bombAttackTime[4]>>1) {
              
               int col = 3;
               // fade = 16*elapsed/duration; with duration 50, 10 frames in gives step 3.
               int fade = 8 * extraTime * 2 / bombAttackTime[4];
               setFadeColor(gfx, col, fade);
               int x0 = screenWidth>>1;
               int time = bombAttackTime[4]>>1;
               for (int i = 0; i < time; i++) {
                 
                  gfx.drawLine(x0 + (index2>>6), 0, x0 + (index2>>6), screenHeight);
                  gfx.drawLine(x0 - (index2>>6), 0, x0 - (index2>>6), screenHeight);
                  // The spacing grows by i*i*elapsed/20 in 1/64 px, so the lines fan outward
                  // faster as the attack goes on.
                  index2 += i * i * extraTime/20;
                  
               } 
            } else 
               clearScreen = 1;
           
         } 
      } 
      drawPickups(gfx); 
      drawExplosions(gfx, true);
      drawBullets(gfx); 
      // The white screen covers bullets and effects but is painted before the HUD.
      if (clearScreen != 0) {
         gfx.setClip(0, 0, screenWidth, screenHeight);
         gfx.setColor(255, 255, 255);
         gfx.fillRect(0, 0, screenWidth, screenHeight);
         
      }
      // HUD numbers are right-aligned on their last digit at fixed x positions.
      drawNumber(gfx, 84, 6, lives);
      drawNumber(gfx, 124, 6, bombs);
      drawNumber(gfx, 165, 6, score);
      input.setCurrentIndex(0);
       
      input.drawAligned(gfx, -1, -1, 57, 40);
      // With five or more bombs, a blinking icon shows the mode the bomb key would fire:
      // bombs/5-1, capped at 4, as update computes it.
      if (bombs >= 5) {
         input.setCurrentIndex(0); 
         
         if (((frameCount >> 1)&1) == 0) {
            int frame = bombs / 5 - 1;
            if (frame >= 5)
               frame = 4;
             input.drawAligned(gfx, 0, 20, 15 + frame, 2);
         } 
      } 
      boxSprite.drawWithAnchor(gfx, 2, 2, 0);
      // Both bars are clipped in proportion: energy to maxEnergy and fuel to maxFuel. Ship 0
      // at 5 of 10 energy, for example, shows half the red image.
      int redbar = energy*redBarSprite.frameWidth/maxEnergy;
      int bluebar = fuel*blueBarSprite.frameWidth/maxFuel;
      if (redBarSprite.loaded) {
          gfx.setClip(13, 5, redbar, 5);
          gfx.drawImage(redBarSprite.image, 13, 5, 0);
      } 
      if (blueBarSprite.loaded) {
          gfx.setClip(13, 17, bluebar + 1, 5);
          gfx.drawImage(blueBarSprite.image, 13, 17, 0);
      } 
      lifeSprite.drawWithAnchor(gfx, 53, 4, 0);
      starSprite.drawWithAnchor(gfx, 100, 5, 0);
      scoreSprite.drawWithAnchor(gfx, 135, 4, 0);
      if (cheatMode)
        input.drawText(gfx, 50, 30, "Cheatmode on");
         
      // The cheat message blinks on even frames until its timer runs out.
      if (cheatMsgTimer > 0) {
         cheatMsgTimer--;
         if ((frameCount & 1) == 0)
             input.drawText(gfx, 50, 30, "CheatCode");
      } 
      // frameCount advances only on frames where the world is painted.
      frameCount++;
     
    gfx.setClip(0,0,screenWidth, screenHeight);
   if (!paused) {
      gfx.drawImage(smsImage, 176 - pauseImage.getWidth() + 7, 188, 0);
      gfx.drawImage(pauseImage, 2, 188, 0);
   }
   }

   /**
    * Resets score, lives and the cheat refill for a new game; startStage resets the stage state
    * separately.
    */
   final void resetGame() {
      cheatTriggered = false;
      score = 0;
      lives = 3;
   }

   /**
    * Advances one frame and returns false when the scene should end: on leaving from the pause
    * screen, when the run is finished, or when lives drop below zero. The steps run in a fixed
    * order: pause keys, spawn entries, stage-5 waves, cheats, death, scrolling in and out,
    * movement, firing, bombs, then enemies, bullets and pickups.
    */
   public final boolean update() {
      if (frozen) {
         return true;
      }
      if (!paused) {
    	  // The left soft key needs both its down flag and its released flag, so holding it does
    	  // not toggle pause again.
    	  if (input.leftSoftKeyDown && input.leftSoftKeyReleased) {
    		  input.leftSoftKeyDown = false;
    		  input.leftSoftKeyReleased = false;
    		  paused = !paused; 
    		  if (paused) input.pauseSound(); 
    		  else 
    			  input.resumeSound(); 

    	  }
    	  // The right soft key opens the store menu unless GameConfig.suspended is set.
    	  if (input.rightSoftKeyDown && !GameConfig.suspended) {
    		  input.rightSoftKeyDown = false;
    		  input.pauseSound(); 
     	      GameCanvas.store.openMenu();
     	  }

   }
 

      // Pausing above falls through to here in the same call. The key flags were just cleared, so
      // this returns true without exiting.
      if (paused) {
    	  if (input.leftSoftKeyDown && input.leftSoftKeyReleased) {
    		  input.leftSoftKeyDown = false; 
    		  return false; 
    	  }
    	 if (input.rightSoftKeyDown) {
    		 input.rightSoftKeyDown = false;
    		 paused =!paused; 
    		 input.resumeSound();
    		 return true; 
    	 }
   	  return true; 
      }
      // The frame stays marked unfinished until the end of this update, so paint skips the world
      // if it runs in between.
      frameReady = false;
      // Spawns every entry whose row the view has reached, working from the end of the list toward
      // the start.
      if (pathIndex >= 0 && stage != 5) { 
         while (pathIndex >= 0 && (pathY[pathIndex] >= level.tileRow)) {
            spawnWave(pathX[pathIndex], pathY[pathIndex], pathType[pathIndex]+1);
            pathIndex--;
         } 
      } 
      // Stage 5 spawns at random while tileRow is above 15. Every 80 frames it spawns a formation
      // of type 7..12, with types 9..11 rerolled up to twice so they come up less often. One time
      // in four it spawns carriers instead, each column with a one-in-three chance, and waits 120
      // frames.
      if (stage == 5) {
         if (level.tileRow > 15) {
            spawnTimer--;
            if (spawnTimer <= 0) {
               int type = randomInRange(7, 12);
               if (type >= 9 && type <= 11)
                  type = randomInRange(7, 12);
               if (type >= 9 && type <= 11)
                  type = randomInRange(7, 12);
               spawnTimer = 80;
               if (randomInRange(0, 3) != 0)
                  spawnWave(2, level.tileRow, type);
               else {
                  spawnTimer = 120;
                  for (int i = 0; i < level.mapWidth; i++)
                     if (randomInRange(0, 2) == 0)
                        spawnWave(i, level.tileRow, randomInRange(37, 42));
                  
               } 
            } 
         } 
      } 
         // The engine's cheat-code flag turns on the lasting refill and a 50-frame message.
         if (input.cheatCodeDone) {
            cheatTriggered = true;
            cheatMsgTimer = 50;
         } 
         
      if (cheatTriggered) {
            energy = maxEnergy;
            fuel = maxFuel;
            levelEnding = false;
      } 

      // The keypad doubles as an eight-way pad: 2, 4, 6 and 8 are up, left, right and down, and 1,
      // 3, 7 and 9 are the diagonals.
      boolean up = (input.upKeyDown|input.digitKeysDown[1]) | input.digitKeysDown[2] | input.digitKeysDown[3];
      boolean down = (input.downKeyDown|input.digitKeysDown[7]) | input.digitKeysDown[8] | (input.digitKeysDown[9]);
      boolean left = (input.leftKeyDown|input.digitKeysDown[1]) | input.digitKeysDown[4] | input.digitKeysDown[7];
      boolean right = (input.rightKeyDown | input.digitKeysDown[3]) | input.digitKeysDown[6] | input.digitKeysDown[9];
      // While dying, input is ignored and the ship is moved one pixel left and one pixel down each
      // frame.
      if (levelEnding && !GameConfig.suspended) {
            specialPhase = false;
            right = false;
            left = false;
            down = false;
            up = false;
            playerX -= 64;
            playerY += 64;
            deathTimer--;
            if (deathTimer <= 0) {
               lives--;
               // At exactly zero lives, after input.reset, the game-over screen opens and the
               // update goes on; a count below zero returns false instead.
               if (lives <= 0) {
                  input.reset();
                  if (lives != 0) { 
    			     return false; 
                  } 
                  GameCanvas.store.showGameOver();
               } else {
                  // Respawn checkpoint: the map is split into fifths and play restarts at the
                  // start of the fifth the ship died in. For example, mapHeight 100 and tileRow 37
                  // give position 63/20 = 3, so rows 40..100 remain. The scroll is then set to 40
                  // tiles up, minus the screen height and one tile, and floored at 0.
                  int position = (level.mapHeight - level.tileRow)/(level.mapHeight / 5);
                  int baseHeight = (level.mapHeight - position * (level.mapHeight / 5));
                  baseHeight = baseHeight * level.tileSize - screenHeight - level.tileSize;
                  if (baseHeight < 0) baseHeight = 0; 
                  level.scrollTo(0, baseHeight);
                  
                  energy = maxEnergy;
                  // The middle of the screen in 1/64 px units.
                  playerX = (screenWidth<<5);
                  playerY = (level.tileRow * level.tileSize + level.offsetY) + screenHeight + (playerSprite.frameHeight<<1);
                  playerY = (playerY<<6);
                  
                  scrollingIn = true;
                  deathTimer = spriteOffset;         
                  levelEnding = false;
                  bulletCount = 0;
                  for (int i = 0; i < 40; i++)
                     bulletKind[i] = 0;
                  
                  // Moves pathIndex forward past every entry above the checkpoint row, so those
                  // entries spawn again as the view reaches them. The entry it stops on lies at or
                  // below the checkpoint and spawns on the next update.
                  if (pathIndex < 0)
                     pathIndex = 0;
                  while (pathIndex < level.entityCount - 1 && (pathY[pathIndex] < level.tileRow))
                     pathIndex++;
                  enemyCount = 0;
                  for (int i = 0; i < 40; i++)
                     enemyType[i] = 0;
                  for (int i = 0; i < 15; i++)
                     pickupType[i] = -1;
                  pickupCount = 0;
                  for (int i = 0; i < 80; i++)
                     effectType[i] = 0;
                  effectCount = 0;
                  // Dying empties the bomb stock and removes one trail level.
                  bombs = 0;
                  trail.decrementDepth();
                  trail.fill(playerX>>6,playerY>>6);
                  bossSpawned = false;
                  bossActive = false;
                  fuel = maxFuel;   
               } 
            } 
       } 
       
      // Scrolling in or out pulls the ship up by scrollSpeed each frame, with the vertical keys
      // disabled.
      if (scrollingIn || scrollingOut) {
            down = false;
            up = false;
            playerY -= scrollSpeed;
            // Scrolling in ends once the ship is more than 15 px above the bottom edge. The 10000
            // check skips this until paint has set scrollOffset.
            if (scrollOffset != 10000 && scrollingIn && ((playerY>>6) - scrollOffset) < screenHeight-15)
               scrollingIn = false; 
            // Scrolling out ends at world y 0: the score is recorded and the stage advances.
            // Leaving stage 4 finishes the run, and stage 6 wraps to 0.
            if (scrollingOut && (playerY>>6) <= 0) {
               	if (stage!=6) { 
                canvas.recordScore(stage);
               	}
                stage++;
                if (stage == 5) {
                	finished = true; 
                	return false; 
                }
                if (stage == 6) {
                stage = 0;
                } 
                startStage(stage);
            } 
       }
         int x = playerX>>6;
         int y = playerY>>6;
         // Opposite keys held together cancel each other.
         if (up && down) {
            down = false;
            up = false;
         } 
         if (left && right) {
            right = false;
            left = false;
         } 
         // Reversing direction first halves the velocity; then thrustAccel is added and the result
         // is capped at ±scrollSpeed. For ship 0 (thrust 90, cap 384), holding right from rest
         // gives 90, 180, 270, 360, 384.
         if (left || right) {
            if (left) {
               if (velX > 0)
                  velX = (velX>>1);
               velX -= thrustAccel;
            } 
            if (right) {
               if (velX < 0)
                  velX = (velX>>1);
               velX += thrustAccel;
            } 
            if (velX < -scrollSpeed)
               velX = -scrollSpeed;
            if (velX > scrollSpeed)
               velX = scrollSpeed;
         } 
         if (up || down) {
            if (up) {
               if (velY > 0)
                  velY = (velY>>1);
               velY -= thrustAccel;
            } 
            if (down) {
               if (velY < 0)
                  velY = (velY>>1);
               velY += thrustAccel;
            } 
            if (velY < -scrollSpeed)
               velY = -scrollSpeed;
            if (velY > scrollSpeed)
               velY = scrollSpeed;
         } 
         // With no key held on an axis, the velocity halves each frame: 384, 192, 96 and so on,
         // reaching 0 after nine frames.
         if (!left && !right)
            velX = (velX>>1);
         if (!up && !down)
            velY = (velY>>1);
         playerX += velX;
         playerY += velY;
         // The trail records only whole-pixel changes, in screen coordinates, so a ship standing
         // still adds nothing.
         if ((playerX>>6) != x || (playerY>>6) != y)
            trail.push((playerX>>6), (playerY>>6) - scrollOffset);
         // Keeps the ship within 0..screenWidth and inside the view vertically. The top clamp is
         // lifted while scrolling out and the bottom clamp while scrolling in.
         if (scrollOffset != 10000) {
            if ((playerX>>6) < 0)
               playerX = 0;
            if ((playerX>>6) > screenWidth)
               playerX = ((screenWidth)<<6);
            if (!scrollingOut && ((playerY>>6) - scrollOffset) < 0)
               playerY = scrollOffset<<6;
            if (!scrollingIn && ((playerY>>6) - scrollOffset) > screenHeight)
                playerY = screenHeight + scrollOffset<<6;
         } 
      // cheatMode shortcuts: 7 summons the boss, 0 jumps to the next of stages 0..4 and 9 cycles
      // weapons 0..6. Keys 7 and 9 also steer.
      if (input.digitKeysDown[7] && cheatMode) {
         input.digitKeysDown[7] = false;
         bossActive = true;
         spawnBoss();
         trail.incrementDepth();
      } 
      if (input.digitKeysDown[0] && cheatMode) {
         bombs = 17;
         input.digitKeysDown[0] = false; 
         stage = (stage + 1)%5;
         startStage(stage);
      } 
      // Reaching row 0 spawns the boss once. After it leaves (bossActive false), the ship scrolls
      // out.
      if (level.tileRow == 0 && !bossActive && !bossSpawned) {
         bossActive = true;
         bossSpawned = true;
         spawnBoss();
      }   
      if (level.tileRow == 0 && !bossActive && !scrollingOut)
            scrollingOut = true;  
      // With no boss active, the map scrolls one step, the ship moves one pixel up in the world
      // and one fuel unit is spent, so ship 0's 1500 fuel lasts 1500 such frames without pickups.
      // At row 0 the trail gains a point every frame.
      if (!bossActive) {
         level.scrollVertically(1);
         playerY -= 64;
         fuel--;
         if (level.tileRow == 0)
            trail.push(playerX>>6, (playerY>>6)- scrollOffset); 
      } 
      // Automatic fire runs only outside bombs and scrolling. Every trail point after the first
      // fires a straight shot, then the weapon adds its own pattern.
      if (!specialPhase) {
            shootTimer--;
            if (shootTimer <= 0 && !scrollingIn && !scrollingOut) {
               shootTimer = fireIntervals[weaponIndex];
               int index = trail.head;
               for (int k = 0; k < trail.depth; k++) {
                     if (k > 0) {
                        spawnBullet(1, 0, trail.firstValues[index]<<6,
                          (trail.secondValues[index] + scrollOffset)<<6, false, 1, 0,
                          -800);
                     }
                     index = (index + 4)%28;
               }
               // Weapon 0 fires one fast shot; 1 three spread shots; 2 and 3 one heavy shot each
               // (damage 4 and 7); 4 five shots fanning out; 5 a straight shot plus one aimed at
               // an enemy; 6 five shots of damage 3.
               switch (weaponIndex) {
                  case 0:
                     spawnBullet(1, 0, playerX, playerY - 640, false, 1, 0, -800);
                     break;
                  case 1:
                     spawnBullet(1, 0, playerX - 320, playerY - 320, false, 1, -100, -400);
                     spawnBullet(1, 0, playerX, playerY - 640, false, 1, 0, -400);
                     spawnBullet(1, 0, playerX + 320, playerY - 320, false, 1, 100, -400);
                     break;
                  case 2:
                     spawnBullet(1, 1, playerX, playerY - 640, false, 4, 0, -400);
                     break;
                  case 3:
                     spawnBullet(1, 2, playerX, playerY - 640, false, 7, 0, -400);
                     break;
                  case 4:
                     for (int offset = -2; offset < 3; offset++)
                         spawnBullet(1, 3, playerX + (offset * 4<<6), playerY - 640, false, 1, offset<<5, -400);
                     break;
                  // The aimed shot targets the first or the last hittable enemy slot, alternating
                  // on each volley.
                  case 5: {
                        
                        int index2 = 0;
                        if (enemyCount > 0) {
                           if (searchForward) {
                              for (index2 = 0; index2 < 40 && 
                                 (enemyType[index2] == 0 ||
                                 !enemyCanHit[index2]); index2++); 
                           }
                           else {
                              for (index2 = 39; index2 >= 0 
                                && (enemyType[index2] == 0 || !enemyCanHit[index2]); index2--);
                              
                           } 
                           searchForward = !searchForward;
                           if (index2 >= 0 && index2 < 40 &&
                              enemyCanHit[index2] &&
                              enemyType[index2] != 0) {
                              aimBullet(1, 4, enemyX[index2],
                                enemyY[index2], false, 2, 1200);
                           } 
                        } 
                        spawnBullet(1, 0, playerX, playerY - 640, false, 1, 0, -800);
                        break;
                     } 
                  case 6:
                     spawnBullet(1, 5, playerX - 320, playerY - 320, false, 3, -200, -300);
                     spawnBullet(1, 6, playerX - 320, playerY - 320, false, 3, -100, -400);
                     spawnBullet(1, 7, playerX, playerY - 640, false, 3, 0, -400);
                     spawnBullet(1, 8, playerX + 320, playerY - 320, false, 3, 100, -400);
                     spawnBullet(1, 9, playerX + 320, playerY - 320, false, 3, 200, -300);
                     break;
                  default:
                     break;
               } 
            } 
      } else {
         // bombMode 1: every five frames, five kind-5 shots leave from below the ship. Kind 5
         // slides sideways by its second speed for as many frames as its first, then climbs 800
         // units per frame. On a 176 px screen step is (35<<6)/400 = 5, so the outer shots slide
         // 10 frames (62 px) and the inner ones 5 frames (31 px).
         if (bombMode == 1 && bombTimeLeft % 5 == 0) {
            int step = (screenWidth / 5 << 6) / 400;
            spawnBullet(5, 4, playerX, playerY + (playerSprite.frameHeight<<5), false, 4, step * 2, -400);
            spawnBullet(5, 4, playerX, playerY + (playerSprite.frameHeight<<5), false, 4, step, -400);
            spawnBullet(5, 4, playerX, playerY + (playerSprite.frameHeight<<5), false, 4, 0, 400);
            spawnBullet(5, 4, playerX, playerY + (playerSprite.frameHeight<<5), false, 4, step, 400);
            spawnBullet(5, 4, playerX, playerY + (playerSprite.frameHeight<<5), false, 4, step * 2, 400);
         } 
         // bombMode 2: each trail point gets a kind-4 beam marker that lives for one hit test; a
         // new set is placed every frame.
         if (bombMode == 2) {
            int index = trail.head;
            for (int i = 0; i < trail.depth; i++) {
               spawnBullet(4, 0, trail.firstValues[index]<<6,
                  (trail.secondValues[index] + scrollOffset)<<6, false, 1, 1, 0);
               index = (index + 4)%28;
            } 
         } 
         // bombMode 3: every other frame, aims a shot at a random enemy. target runs from 1 to
         // enemyCount+1 while the walk counts occupied slots and wraps at 40, so the extra value
         // lands on the first enemy again.
         if (bombMode == 3 && enemyCount > 0 && (bombTimeLeft & 1) == 0) {
            int index = 0;
            int target = randomInRange(0, enemyCount) + 1;
            boolean found = false;
            while (!found) {
                  if (enemyType[index] != 0 && --target <= 0)
                     found = true;
                  if (!found)
                     index = (index + 1)%40;
            } 
            if (enemyType[index] != 0)
                  aimBullet(1, 4, enemyX[index], enemyY[index], false, 5, 1200);
         } 
         // bombMode 4: during the first half, every hittable enemy loses one health point per
         // frame and is removed on death with the usual drops; the second half clears all bullets.
         // Group counters are reset on every frame of this mode, so later kills drop only value-1
         // bomb pickups.
         if (bombMode == 4) { 
            if (bombTimeLeft > bombAttackTime[4]>>1) { 
               for (int i = 0; i < 40; i++) { 
                    if (!enemyCanHit[i] || enemyType[i] == 0)
                     continue; 
                     if (--enemyHp[i] >= 0)
                     spawnEffect(enemyX[i], enemyY[i], 1, false); 
                     if (enemyHp[i] <= 0) { 
                     if (--groupAlive[enemyGroup[i]] == 0) { 
                      if (groupHealthSum[enemyGroup[i]] >= 0)
                            spawnPickup(enemyX[i]>>6, enemyY[i]>>6,groupHealthSum[enemyGroup[i]]); 
                      } else { 
                        spawnPickup(enemyX[i]>>6, enemyY[i]>>6, 1);
                      } 
                      removeEnemy(i); 
                       } 
                  } 
               } else {
               bulletCount = 0; 
               for (int i =0; i < 40; i++) {
                  bulletKind[i] =0; 
               }
            } 
         for (int i = 0; i < 17; i++) {
               groupAlive[i] =0; 
               groupHealthSum[i] = -1;
            } 
         } 
      } 
      if (input.digitKeysDown[9] && cheatMode) {
            input.digitKeysDown[9] = false;
            weaponIndex = (weaponIndex + 1)%7;
      } 
      // Running out of energy or fuel starts the dying sequence.
      if (energy <= 0) {
         levelEnding = true;
      } 
      if (fuel <= 0) {
            levelEnding = true;
      } 
      // The bomb key (5) needs five bombs, or cheatMode. The mode is bombs/5-1, clamped to 0..4,
      // and costs 5*mode bombs, so 12 bombs give mode 1 and leave 7, while 5..9 bombs give mode 0
      // at no cost. All bullets are cleared first.
      if (input.digitKeysDown[5] && !specialPhase && (bombs >= 5 ||(cheatMode && !specialPhase))) {
         input.pauseSound();
         input.startPlayer(2);
         
         for (int i = 0; i < 40; i++)
            bulletKind[i] = 0; 
         input.digitKeysDown[5] = false; 
         int frame = bombs / 5 - 1;
         if (frame >= 5)
            frame = 4;
         if (frame < 0)
            frame = 0;
         bombMode = frame;
         bombs = bombs-5*frame; 
         specialPhase = true;
         bombTimeLeft = bombAttackTime[bombMode];
      } 
      if (specialPhase) 
         updateBombAttack();
      
      
      // Shots that kill in updateBullets leave the enemy at zero health; updateEnemies removes it
      // on the next frame.
      updateEnemies(); 
      updateBullets(); 
      updatePickups();
      frameReady = true; 
      return true;
   }

	/**
	 * A pickup expires after pickupLifeMax frames, half that for bombs. A 176x220 screen, for
	 * example, gives 396*3/4 = 297 frames. It also disappears 20 px below the view, and it wobbles
	 * one pixel at random each frame.
	 */
	private void updatePickups() {
		// The life counter of every slot is decremented, and an expired life frees its slot before
		// the rest of the loop.
		for (int i = 0; i < 15; i++) {
	         --pickupLife[i];
	         if (pickupLife[i] < 0)
	            pickupType[i] = -1;
	         
	         if (pickupType[i] < 0)
	            continue;
	         // nextInt()%2 is -1, 0 or 1, so a pickup jitters by at most one pixel per axis.
	         pickupX[i] += random.nextInt()%2;
	         pickupY[i] += random.nextInt()%2;
	         // Reverses the step at either end, so pickupAnim moves back and forth between 0 and
	         // 8.
	         pickupAnim[i] += pickupAnimStep[i];
	         if (pickupAnim[i] >= 8 || pickupAnim[i] <= 0) {
	            pickupAnimStep[i] = -pickupAnimStep[i];
	         } 
	         if (pickupY[i] - scrollOffset > screenHeight+20) {
	            pickupType[i] = -1;
	            pickupCount--;
	         } 
	         // The pickup position is converted to 1/64 units and pickupRange widens the player's
	         // radius.
	         if (isNearPlayer(pickupX[i]<<6, pickupY[i]<<6, pickupRange)) {
	            if (pickupType[i] >= 0 && pickupType[i] < 7) {
	                 
	               // A weapon pickup replaces the current weapon with its type.
	               weaponIndex =  pickupType[i];
	            } else {
	               if (pickupType[i] == 7) {
	                  fuel += 300;
	                  score += 10;
	                  if (fuel > maxFuel)
	                     fuel = maxFuel;
	               } 
	               // An extra life also adds 1000 points.
	               if (pickupType[i] == 8) {
	                  lives++;
	                  score += 1000;
	                  if (energy > maxEnergy)
	                     energy =  maxEnergy;
	               } 
	               if (pickupType[i] == 9) {
	                  trail.incrementDepth();
	                  score += 700;
	               } 
	               if (pickupType[i] == 10) {
	                  energy += 2;
	                  score += 10;
	                  if (energy >  maxEnergy)
	                     energy =  maxEnergy;
	               }
	               if (pickupType[i] == 11) {
	                  bombs++;
	                  score += 5;
	               } 
	            
	            }  
	            pickupType[i] = -1;
	            pickupCount--;
	         } 
	      } 
	}

	/**
	 * Moves every live bullet, drops those out of range and resolves hits: enemy shots against the
	 * player, player shots against each hittable living enemy.
	 */
	private void updateBullets() {
		    int processed = 0;
	      for (int i = 0; i < 40; i++) {
	      // Enemy shots may travel 100 px beyond the top or bottom of the view and player shots 20
	      // px. The horizontal margin is 20 px (1280 units) on both sides.
	      int hitCheck = 20;
	      if (bulletHitsPlayer[i])
	         hitCheck = 100;
	      if (bulletX[i] < -1280)
	         bulletKind[i] = 0;
	      if (bulletX[i] > screenWidth+20<<6)
	         bulletKind[i] = 0;
	      // The shift binds after the subtraction, so the limit is (scrollOffset - hitCheck) px in
	      // 1/64 units.
	      if (bulletY[i] < -hitCheck+scrollOffset<<6)
	         bulletKind[i] = 0;
	      if (bulletY[i] > screenHeight + hitCheck + scrollOffset<<6)
	         bulletKind[i] = 0;
	      if (bulletKind[i] != 0) {
	         processed++;
	        switch (bulletKind[i]) {
	            case 1:
	             bulletX[i] += bulletVX[i];
	             bulletY[i] += bulletVY[i];
	            break;
	          // Kind 2 wanders: x moves by a random amount in -vx..vx and y by 0..vy downward. The
	          // type-8 enemy spawns it with vx 0 and vy 100, so it only falls, at an uneven pace.
	          case 2:
	            bulletX[i] += random.nextInt()%(bulletVX[i] + 1);
	            bulletY[i] += Math.abs(random.nextInt()%(bulletVY[i] + 1));
	            break;
	          // Kind 3 adds 1/256 of its offset from the player to its velocity each frame, so it
	          // accelerates toward the player without a speed limit.
	          case 3: {
	            // steers towards the player
	            int vx = bulletVX[i];
	            int vy = bulletVY[i];
	            int dx = playerX - bulletX[i];
	            int dy = playerY - bulletY[i];
	            dx = dx>>8;
	            dy = dy>>8;
	            vx += dx;
	            vy += dy;
	            bulletX[i] += vx;
	            bulletY[i] += vy;
	            bulletVX[i] = vx;
	            bulletVY[i] = vy;
	            break;
	          }
	          // Kind 4 only counts bulletVX down and is freed once it goes negative. Spawned with
	          // 1, it lasts for a single hit test.
	          case 4:
	            bulletVX[i]--;
	            if (bulletVX[i] < 0)
	              bulletKind[i] = 0;
	            break;
	          case 5:
	            if (bulletVX[i] > 0) {
	              bulletX[i] += bulletVY[i];
	              bulletVX[i]--;
	            } else {
	              bulletY[i] -= 800;
	            } 
	            break;
	          default:
	            break;
	        } 
	       
	        
	        // An enemy shot that hits the player deals bulletDamage and is removed.
	        if (bulletHitsPlayer[i]) {
	        
	          if (checkPlayerHit(bulletX[i], bulletY[i])) {
	            energy -= bulletDamage[i];
	            spawnEffect(bulletX[i], bulletY[i], 1, true);
	            bulletKind[i] = 0;
	            processed--;
	            bulletCount--;
	          } 
	        } else {
	          for (int j = 0; j < 40; j++) {
	            if (enemyType[j] != 0 && enemyHp[j] > 0 && bulletKind[i] > 0 && enemyCanHit[j]) {
	              // A beam marker damages every enemy within 8 px horizontally (512 units) at or
	              // above its height, one health point per frame, and is not used up by a hit.
	              if (bulletKind[i] == 4) {
	                if (Math.abs(enemyX[j] - bulletX[i]) < 512 && enemyY[j] <= bulletY[i]) {
	                	spawnEffect(bulletX[i], enemyY[j], 1, false); 
	                  if (--enemyHp[j] <= 0) {    
	                      if (--groupAlive[enemyGroup[j]] == 0) {
	                          if (groupHealthSum[enemyGroup[j]] >= 0)
	                              spawnPickup(enemyX[j]>>6, enemyY[j]>>6, groupHealthSum[enemyGroup[j]]);                              
	                      } 
	                       else{
	                    	   spawnPickup(enemyX[j]>>6, enemyY[j]>>6, 1);
	                      } 
	                  } 
	                } 
	              } else {
	                // Ordinary shots subtract their kind's explodeRadius from each axis distance,
	                // then compare (dx>>6)*dx + (dy>>6)*dy, which is 64 times the squared pixel
	                // distance, with the hit radius. Radii built as frameWidth squared times 16
	                // therefore hit within half a frame width: for a 16 px enemy, 7 px gives 49*64
	                // = 3136 < 4096.
	                int dx = Math.abs(enemyX[j] - bulletX[i]) - (explodeRadius[bulletKind[i]-1]<<6);
	                int dy = Math.abs(enemyY[j] - bulletY[i]) - (explodeRadius[bulletKind[i]-1]<<6);
	                int dist = (dx>>6) * dx + (dy>>6) * dy;
	                if (dist < enemyHitRadius[j]) {
	                  enemyHp[j] -= bulletDamage[i];
	                  spawnEffect(bulletX[i], bulletY[i], 1, false);
	                  // The shot is used up by its first hit, and the bulletKind check above stops
	                  // any other enemy from being tested.
	                  bulletKind[i] = 0;               
	                  if (enemyHp[j] <= 0) {
	                      // Killing the last member of a group drops a pickup worth the group's
	                      // base health, unless the group was voided; any other kill drops a
	                      // value-1 bomb pickup.
	                      if (--groupAlive[enemyGroup[j]] == 0) { 
	                          if (groupHealthSum[enemyGroup[j]] >= 0)
	                              spawnPickup(enemyX[j]>>6, enemyY[j]>>6, groupHealthSum[enemyGroup[j]]); 
	                      } else {
	                	      spawnPickup(enemyX[j]>>6, enemyY[j]>>6, 1);
	                      } 
	                  } 
	                  processed--;
	                  bulletCount--;
	                } 
	              }
	            }
	            // Skips the remaining enemies when none exist.
	            if (0 == enemyCount)
	              j = 40;
	          } 
	        } 
	      } 
	      // Stops once every counted bullet has been processed.
	      if (processed == bulletCount)
	        break;
	      
	    
	    } 
	    }

	/**
	 * Runs each enemy's behaviour by family, then removes it if it is dead. A non-boss enemy is
	 * also removed when it is more than a screen below the view or above it, and that voids its
	 * group's reward.
	 */
	private void updateEnemies() {
        for (int i = 0; i < 40; i++) {
            if (enemyType[i] == 0)
               continue; 
            int type = enemyType[i];
            // Same family index as drawEnemies: (type-1)/6, or the type itself for 100 and up.
            int group = (enemyType[i] - 1)/6;
            if (enemyType[i] >= 100)
               group = enemyType[i];
            boolean nearPlayer;
            int dx;
            int dy;
            switch (group) {
               // Guns (types 1..6): enemyState counts down to the next aimed shot. Param 0 reloads
               // enemyTimer; 1 alternates reloads of 4 frames and enemyTimer frames, using
               // enemySpeed as the toggle; 2 and 3 reload at half and at a quarter of the
               // interval; 4 and 5 use the full interval with faster shots (512 and 768).
               case 0:
                  enemyState[i]--;
                  if (enemyState[i] <= 0) {
                     int bulletSpeed = 256;
                     if (enemyParam[i] == 0)
                        enemyState[i] = enemyTimer[i];
                     if (enemyParam[i] == 1) {
                        if (enemySpeed[i] == 0)
                           enemyState[i] = 4;
                        else
                           enemyState[i] = enemyTimer[i];
                        enemySpeed[i] = 1 - enemySpeed[i];
                     } 
                     if (enemyParam[i] == 2)
                        enemyState[i] = enemyTimer[i] / 2;
                     if (enemyParam[i] == 3)
                        enemyState[i] = enemyTimer[i] / 4;
                     if (enemyParam[i] == 4) {
                        enemyState[i] = enemyTimer[i];
                        bulletSpeed = 512;
                     } 
                     if (enemyParam[i] == 5) {
                        enemyState[i] = enemyTimer[i];
                        bulletSpeed = 768;
                     } 
                     aimBullet(1, 10, enemyX[i], enemyY[i], true, 2, bulletSpeed);
                  } 
                  if (enemyHp[i] <= 0) {
                     // A destroyed gun leaves a type-2 remnant and is removed.
                     spawnEffect(enemyX[i], enemyY[i], 2, true);
                     removeEnemy(i);
                  } 
               break;
            // Falls through: formation ships 13..18 run the 7..12 code with the type reduced by 6.
            case 2:
               type -= 6; 
            case 1:
               // Ships descend 100 units per frame and drift sideways by enemyState; types 10 and
               // 11 move twice as fast.
               enemyY[i] += 100;
               enemyX[i] += enemyState[i];
               if (type == 10 || type == 11) {
                  enemyY[i] += 100;
                  enemyX[i] += enemyState[i];
               } 
               // Touching the player costs both sides one health point per frame.
               nearPlayer = isNearPlayer(enemyX[i], enemyY[i], enemyHitRadius[i]);
               if (nearPlayer && enemyCanHit[i]) {
                  enemyHp[i]--;
                  energy--;
                  spawnEffect((enemyX[i] + playerX)>>1,(enemyY[i] + playerY)>>1, 1, false);
                  
               } 
               if (enemyHp[i] <= 0) {
                  spawnEffect(enemyX[i], enemyY[i], 1, true);
               } 
               // Once below the middle of the screen, a ship chooses a sideways drift of -50, 0 or
               // 50, only once; enemyTimer records that the choice was made.
               if ((enemyY[i]>>6) - scrollOffset > (screenHeight >> 1) && enemyTimer[i] == 0) {
                  enemyTimer[i] = 1;
                  enemyState[i] = 100 * (random.nextInt() % 2) >> 1;
               } 
               // Type 8 drops a wandering shot on about one frame in 50, and type 9 aims at the
               // player on about one frame in 70.
               if (type == 8 && random.nextInt()%50 == 0)
                  spawnBullet(2, 10, enemyX[i], enemyY[i], true, 1, 0, 100);
               
               if (type == 9 && random.nextInt()%70 == 0)
                  aimBullet(1, 10, enemyX[i], enemyY[i], true, 1, 256);
               
               // Type 11 fires on about one frame in 8, because only a positive remainder equals
               // 1. Its sideways speed is 0..126 units with the sign of enemyParam, so the two
               // ships' shots lean toward each other.
               if (type == 11 && random.nextInt()%4 == 1) {
                  int vx = (enemyParam[i] * ((random.nextInt()) & 0x3F))>>6;
                  spawnBullet(1, 10, enemyX[i], enemyY[i], true, 2, vx, 64);
               } 
               // A linked pair hurts the player while the ship's centre is inside a box. The box
               // runs from half a ship width left of the first ship to half a width right of the
               // partner, within half a ship height of the first ship's y.
               if (type == 12 && (enemyParam[i]) > -1) {
                  int j = (enemyParam[i]);
                  if (enemyType[j] == enemyType[i] && enemyHp[j] > 0 && enemyGroup[i] == enemyGroup[j]) {
                     dx = enemyX[i] - ((playerSprite.frameWidth)<<5);
                     int tx = enemyX[j] + ((playerSprite.frameWidth)<<5);
                     int ty = enemyY[i] - ((playerSprite.frameHeight)<<5);
                     int ty2 = ty + ((playerSprite.frameHeight)<<6);
                     if (playerX > dx && playerX < tx && 
                        playerY > ty && playerY < ty2) {
                        spawnEffect(playerX, playerY, 1, false);
                        energy--;
                     } 
                  } 
               } 
               break;
            // enemy3 ships: after an initial delay, the state advances every five frames. State 0
            // descends at full speed, 1 at a quarter, 2 stops and fires its burst once, and 3 and
            // 4 climb back at a quarter and then at full speed. State 5 lies outside this
            // progression.
            case 3:
               nearPlayer = isNearPlayer(enemyX[i], enemyY[i], enemyHitRadius[i]);
               if (nearPlayer && enemyCanHit[i]) {
                  enemyHp[i]--;
                  energy--;
                  spawnEffect((enemyX[i] + playerX)>>1,(enemyY[i] + playerY)>>1, 1, false);
               } 
               if (enemyState[i] < 4 && enemyTimer[i]-- <= 0) {
                  enemyTimer[i] = 4;
                  enemyState[i]++;
               } 
               switch (enemyState[i]) {
                  case 0:
                     enemyY[i] += enemySpeed[i];
                     break;
                  case 1:
                     enemyY[i] += enemySpeed[i]>>2;
                     break;
                  case 2:
                     // Spread shots fall at 100 units per frame, with a random sideways speed of
                     // up to about frameWidth units either way.
                     if (enemyParam[i] > 0) { 
                           for (int j = 0; j < enemyParam[i]; j++)
                           spawnBullet(1, 10, enemyX[i], enemyY[i], true, 1,
                           randomInRange(-(enemy3Sprite.frameWidth>>1)<<1, (enemy3Sprite.frameWidth>>1)<<1), 100);
                        
                        enemyParam[i] = 0;
                     } 
                     break;
                  case 3:
                     enemyY[i] -= enemySpeed[i]>>2;
                     break;
                  case 4:
                     enemyY[i] -= enemySpeed[i];
                     break;
                  case 5:
                     enemyY[i] -= enemySpeed[i];
                     if (randomInRange(0, 15) == 0)
                         spawnBullet(1, 10, enemyX[i], enemyY[i], true, 3, 0, -400);
                     break;
                   default:
                     break;
               } 
               // Types 23 and 24 also drift left or right at half their vertical speed.
               if (type == 23)
                  enemyX[i] -= enemySpeed[i]>>1;
               if (type == 24)
                 enemyX[i] += enemySpeed[i]>>1;
                // From state 2 on, each frame has a one-in-five chance to spend one of the
                // enemyLink aimed shots.
                if (enemyState[i] >= 2 && enemyLink[i] > 0 && randomInRange(0, 4) == 0) {
                  enemyLink[i]--;
                  aimBullet(1, 10, enemyX[i], enemyY[i], true, 1, 256);
               } 
               break;
            // enemy4: every enemyParam frames it turns one step clockwise through dirX/dirY, and
            // it moves 100 units per frame along its heading. Types above 27 move 200 and turn
            // twice as often. Diagonals use 2/3 of the step per axis, which keeps the speed about
            // the same.
            case 4:
               nearPlayer = isNearPlayer(enemyX[i], enemyY[i], enemyHitRadius[i]);
               if (nearPlayer && enemyCanHit[i]) {
                  enemyHp[i]--;
                  energy--;
                  spawnEffect((enemyX[i] + playerX)>>1,(enemyY[i] + playerY)>>1, 1, false);
               } 
               if (--enemyTimer[i] <= 0) {
                  enemyTimer[i] = enemyParam[i];
                  enemyState[i] = (enemyState[i] + 1)%8;
               } 
               int dir = enemyState[i];
               int dx2 = 100;
               if (type > 27) {
                  dx2 = 200;
                  enemyTimer[i]--;
               } 
               if (Math.abs(dirX[dir]) + Math.abs(dirY[dir]) == 2) {
                  dx2 = dx2 * 2/3;
               } 
               enemyX[i] += dirX[dir] * dx2;
               enemyY[i] += dirY[dir] * dx2;
               // enemySpeed counts down to the next shot and reloads from enemyLink. (type-25)%3
               // picks the shot: 0 along the heading at twice the move speed, 1 slowly straight
               // down, 2 aimed at the player.
               enemySpeed[i]--;
               if (enemySpeed[i] <= 0) {
                  enemySpeed[i] = enemyLink[i];
                  int pattern = (type - 25)%3;
                  if (pattern == 0)
                     spawnBullet(1, 10, enemyX[i], enemyY[i], true, 4, dirX[dir] * dx2 << 1,dirY[dir] * dx2 << 1);
                  
                  if (pattern == 1)
                     spawnBullet(1, 10, enemyX[i], enemyY[i], true, 4, 0, 64);
     
                  if (pattern == 2)
                     aimBullet(1, 10, enemyX[i], enemyY[i], true, 3, 400);
                  
               } 
               break;
             // enemy5: sinks 25 units per frame, plus 200 while in state 0. Only type 31 changes
             // state: it is in state 1 between one eighth and one half of the screen height, and
             // in state 0 otherwise.
             case 5:
                if (type >= 31 || type <= 36) {
                   enemyY[i] += 25;
                  if (enemyState[i] == 0)
                     enemyY[i] += 200;
                } 
                if (type == 31) {
                   if ((enemyY[i] >>6) - scrollOffset > screenHeight>>3)
                      enemyState[i] = 1;
                   
                   if ((enemyY[i] >>6)- scrollOffset > screenHeight>>1)
                      enemyState[i] = 0;
                   
                } 
                // In state 0 the frame in enemyTimer advances every third update, once it has left
                // 0. In state 1 it advances every second update, and a shot fires on every first
                // or second advance as enemySpeed reaches 2 and is reset to 0 or 1.
                if (enemyState[i] == 0 && enemyTimer[i] != 0)
                   if (++enemyParam[i] == 3) {
                      enemyTimer[i] = (enemyTimer[i] + 1)%enemy5Sprite.columns;
                      enemyParam[i] = 0;
                      
                   } 
                   if (enemyState[i] == 1)
                   if (++enemyParam[i] == 2) {
                      enemyTimer[i] = (enemyTimer[i] + 1)%enemy5Sprite.columns;
                      enemyParam[i] = 0;
                      enemySpeed[i]++;
                      if (enemySpeed[i] == 2) {
                         enemySpeed[i] = randomInRange(0, 1);
                         
                         // The shot follows the frame: timer%5 of 0, 1, 2, 3 or 4 gives a spread
                         // of 3, 1, 0, -1 or -3. Shots start spread*frameWidth/8 px either side of
                         // the centre, with sideways speed spread*50 and downward speed 400 -
                         // spread*50. A spread of 0 fires one straight shot.
                         int spread = (2 - enemyTimer[i]%5) * 3/2;
                         dx = spread * enemy5Sprite.frameWidth<<3;
                         spawnBullet(1, 10, enemyX[i] + dx, enemyY[i]
                            + (enemy5Sprite.frameHeight<<5), true, 1, spread * 50,
                            400 - spread * 50);
                      
                         if (spread != 0)
                            spawnBullet(1, 10, enemyX[i] - dx, enemyY[i]
                              + (enemy5Sprite.frameHeight<<5), true, 1, -spread * 50,
                              400 - spread * 50);
                     } 
                   } 
                break;
             // Carriers climb 100 units per frame (150 for types 39/40, 200 for 41/42) and carry
             // each living mine at its stored offset. The mine in enemyState is released and armed
             // above the top of the screen, the others above one eighth of its height; the carrier
             // then forgets the slot by storing -1.
             case 6:
                if (type == 39 || type == 40)
                  enemyY[i] -= 50;
               
                if (type == 41 || type == 42)
                  enemyY[i] -= 100;
               
                enemyY[i] -= 100;
                int parachute;
                if ((parachute = enemyState[i])>= 0 && enemyType[parachute] == 43 &&
                   enemyHp[parachute] > 0) {
                   enemyX[parachute] = enemyX[i] + enemyTimer[parachute];
                   enemyY[parachute] = enemyY[i] + enemyParam[parachute];
                   if ((enemyY[parachute]>>6) - scrollOffset < 0) {
                      enemyState[parachute] = 1;
                      enemyState[i] = -1;
                   } 
                } 
                if ((parachute = enemyTimer[i]) >= 0 && enemyType[parachute] == 43 &&
                   enemyHp[parachute] > 0) {
                   enemyX[parachute] = enemyX[i] + enemyTimer[parachute];
                   enemyY[parachute] = enemyY[i] + enemyParam[parachute];
                   if ((enemyY[parachute]>>6) - scrollOffset < screenHeight>>3) {
                      enemyState[parachute] = 1;
                      enemyTimer[i] = -1;
                   } 
                } 
                if ((parachute = enemyParam[i]) >= 0 && enemyType[parachute] == 43 &&
                   enemyHp[parachute] > 0) {
                   enemyX[parachute] = enemyX[i] + enemyTimer[parachute];
                   enemyY[parachute] = enemyY[i] + enemyParam[parachute];
                   if ((enemyY[parachute]>>6) - scrollOffset < screenHeight>>3) {
                      enemyState[parachute] = 1;
                      enemyParam[i] = -1;
                   } 
                } 
            break;
            // An armed mine bursts into eight shots and disappears once the player is within its
            // radius, widened by frameWidth squared. force is 3 on the axes and 2 on the
            // diagonals, so shots move 300 units straight and 200 per axis diagonally, about 283
            // in total.
            case 7:
             if (type == 43 || type == 44) 
               if (enemyState[i] != 0 && 
               isNearPlayer(enemyX[i], enemyY[i], mineSprite.frameWidth * mineSprite.frameWidth<<6)) {
                  for (int j = 0; j < 8; j++) {
                        int force = 1 + (Math.abs(dirX[j]) + Math.abs(dirY[j])<<1);
                     if (force == 5) force = 2;
                     spawnBullet(1, 10, enemyX[i], enemyY[i], true, 3, 400 * force *
                           dirX[j]>>2, 400 * force * dirY[j]>>2);
                  } 
                  
                  removeEnemy(i);
               } 
               break;
               // Tanks: state 0 drives in a fixed direction by type until crossing the middle of
               // the screen; state 1 waits enemyTimer frames; state 2 fires a homing shot (kind 3)
               // every enemyParam frames until enemySpeed shots are spent; state 3 does nothing
               // more.
               case 8:
               if (enemyState[i] == 0) { 
                  int px = 25;
                  int py = -25;
                  if (type == 49 || type == 50)
                     py = 0;
                  if (type == 50 || type == 51)
                     px = -25;
                  if (type == 53 || type == 54)
                     px = 0;
                  if (type == 53)
                     py = -py;
                  if (type == 54)
                     py = py<<2;
                  if (type == 51 || type == 52)
                     py = -py;
                  enemyX[i] += px;
                  enemyY[i] += py;
                  if ((type == 49 || type == 52) && enemyX[i]>>6 > screenWidth>>1)
                     enemyState[i] = 1;
                  if ((type == 50 || type == 51) && enemyX[i]>>6  < screenWidth>>1)
                    enemyState[i] = 1;
                  if (type == 53 && (enemyY[i]>>6) - scrollOffset > screenHeight>>1)
                     enemyState[i] = 1;
                  if (type == 54 && (enemyY[i]>>6) - scrollOffset < screenHeight>>1) 
                     enemyState[i] = 1;
                  
               } 
               if (enemyState[i] == 1 && 
               --enemyTimer[i] <= 0) enemyState[i] = 2;
               if (enemyState[i] == 2 && --enemyTimer[i] <= 0) {
                  enemyTimer[i] = enemyParam[i];
                  spawnBullet(3, 10, enemyX[i], enemyY[i], true, 5, 40, 0);
                  enemySpeed[i]--;
                  if (enemySpeed[i] <= 0)
                     enemyState[i] = 3;
               } 
            
               
               break;
             // Stage-4 body: state 0 enters until its centre passes half the screen. State 1 roams
             // and calls a formation of type 7..12 every 200 frames one tile above the view. Once
             // it is the only enemy left (enemyCount 1), state 2 sinks it below the screen and
             // ends the boss.
             case 100:
                if (enemyState[i] == 0) {
                   enemyY[i] += 100;
                   if ((enemyY[i]>>6) - scrollOffset > (screenHeight >> 1)) {
                      enemyTimer[i] = 0;
                      enemyState[i] = 1;
                   } 
                } 
                if (enemyState[i] == 1) {
                   // The next position, the current one plus 100 units along direction enemyTimer,
                   // must stay within halfWidth and halfHeight of the screen centre; otherwise a
                   // random new direction is chosen. On a 176 px screen the body's x stays within
                   // 44 px of 88.
                   dx = Math.abs(enemyX[i] - ((screenWidth >> 1)<<6) + 100 * dirX[enemyTimer[i]]);
                   dy = Math.abs(enemyY[i] - (((screenHeight >> 1) + scrollOffset)<<6) + 100 * dirY[enemyTimer[i]]);
                   if (dx < halfWidth<<6 && dy < halfHeight<<6) {
                      enemyX[i] += 100 * dirX[enemyTimer[i]];
                      enemyY[i] += 100 * dirY[enemyTimer[i]];
                   } else {
                      enemyTimer[i] = randomInRange(0, 7);
                   } 
                   attackTimer--;
                   if (attackTimer <= 0) {
                      attackTimer = 200;
                      spawnWave(3, scrollOffset / (level.tileSize) - 1, randomInRange(7, 12));
                   } 
                   if (enemyCount == 1) enemyState[i] = 2; 
                   
                } 
                if (enemyState[i] == 2) {
                   enemyY[i] += 50;
                   if ((enemyY[i]>>6) - scrollOffset > screenHeight * 3 >> 1) {
                      bossActive = false; 
                      // removeEnemy leaves groups alone, so group 0 is decremented here, and the
                      // body's sprite sheets are set to null.
                      removeEnemy(i);
                      groupAlive[enemyGroup[i]]--;
                      bossSprites[0] = null;
                      bossSprites[1] = null;
                   }
                }
             break;
             // Stage-4 parts only hurt by contact; each contact frame costs both sides one health
             // point.
             case 101:
                nearPlayer = isNearPlayer(enemyX[i], enemyY[i], enemyHitRadius[i]);
                if (nearPlayer) {
                   enemyHp[i]--;
                   energy--;
                   spawnEffect(enemyX[i], enemyY[i], 1, false);
                } 
               break;
               // Stage-2 body: it roams at half the stage-4 pace. On each roaming frame it has a
               // 1-in-101 chance to open the part in slot 0, making it hittable and visible with
               // frame 1, and then it waits in state 3. Until it leaves, it sends enemy3 ships
               // every 100 frames: from both sides, a climbing one or a stopping one.
               case 120:
                if (enemyState[i] == 0) {
                   enemyY[i] += 50;
                   if ((enemyY[i]>>6) - scrollOffset > (screenHeight >> 1)) {
                      enemyTimer[i] = 0;
                      enemyState[i] = 1;
                      enemySpeed[i] = 48;
                   } 
                } 
                if (enemyState[i] == 1) {
                    
                   dx = Math.abs(enemyX[i] - ((screenWidth >> 1)<<6) + 100 * dirX[enemyTimer[i]]);
                   dy = Math.abs(enemyY[i] - (((screenHeight >> 1) + scrollOffset)<<6) + 100 * dirY[enemyTimer[i]]);
                    
                    if (dx < halfWidth<<6 && dy < halfHeight<<6) {
                      enemyX[i] += 100 * dirX[enemyTimer[i]]>>1;
                      enemyY[i] += 100 * dirY[enemyTimer[i]]>>1;
                      if (randomInRange(0, 100) == 0) {
                          enemyCanHit[0] = true;
                          enemyState[i] = 3;
                          enemyLink[0] = 1;
                      } 
                   } else {
                      enemyTimer[i] = randomInRange(0, 7);
                   } 
                    if (enemyCount == 1) enemyState[i] = 2; 
                   
                } 
                if (enemyState[i] != 2) { 
                attackTimer--;
                if (attackTimer <= 0) {
                   attackTimer = 100;
                   int ship = randomInRange(0, 3);
                   if (ship == 0) {
                      spawnWave(0, scrollOffset / (level.tileSize) - 1, 24);
                      spawnWave(1, scrollOffset / (level.tileSize) - 1, 24);
                   } 
                   if (ship == 1) {
                      spawnWave(level.mapWidth - 1, scrollOffset / (level.tileSize) - 1, 23);
                      spawnWave(level.mapWidth - 2, scrollOffset / (level.tileSize) - 1, 23);
                   } 
                   if (ship == 2)
                      spawnWave(randomInRange(0, level.mapWidth - 1), scrollOffset / (level.tileSize) - 1, 22);
                   
                   if (ship == 3)
                      spawnWave(randomInRange(0, level.mapWidth - 1), scrollOffset / (level.tileSize) - 1, 21);
                   
                }                 
                } 
                // State 3 switches to leaving once the part is gone; when its attack ends, the
                // part itself sends the body back to state 1.
                if (enemyState[i] == 3) { 
                    
                    if (enemyType[0] != 121 || enemyHp[0] <= 0) {
                        enemyState[i] = 2; 
                    }
                
                }
                if (enemyState[i] == 2) {
                   enemyY[i] += 37;
                   if ((enemyY[i]>>6) - scrollOffset > screenHeight * 3 >> 1) {
                      bossActive = false;
                      removeEnemy(i);
                      groupAlive[enemyGroup[i]]--;
                      bossSprites[0] = null;
                      bossSprites[1] = null;
                   } 
                } 
               
             break;   
             // Stage-2 part, active while enemyLink is non-negative: it counts enemyParam down,
             // aiming a shot at every multiple of 10. At zero it reloads to enemySpeed (67),
             // hides, turns unhittable, fires one homing shot and sends the body back to roaming.
             case 121:
                if (enemyLink[i] >=0) {
                    
                   enemyParam[i]--;
                   if (enemyParam[i] % 10 == 0)
                      aimBullet(1, 10, enemyX[i], enemyY[i], true, 1, 800);
                   
                   if (enemyParam[i] <= 0) {
                      enemyParam[i] = enemySpeed[i];
                      enemyState[bossIndex] = 1;
                      enemyLink[i] = -1;
                      spawnBullet(3, 10, enemyX[i], enemyY[i], true, 5, 40, 0);
                      enemyCanHit[i] = false;
                   } 
                } 
               break;
             // Stage-1 parts fire an aimed shot each time their countdown reaches 0, then reload
             // from enemySpeed (80, or 200 to 208).
             case 111:
                enemyParam[i]--;
                if (enemyParam[i] <= 0) {
                   enemyParam[i] = enemySpeed[i];
                   aimBullet(1, 10, enemyX[i], enemyY[i], true, 1, 800);
                } 
               break; 
             // Stage-1 body: the same entry, roaming, wave and exit pattern as the stage-4 body.
             case 110:
                if (enemyState[i] == 0) {
                   enemyY[i] += 100;
                   if ((enemyY[i]>>6) - scrollOffset > (screenHeight >> 1)) {
                      enemyTimer[i] = 0;
                      enemyState[i] = 1;
                   } 
                } 
                if (enemyState[i] == 1) {
                   dx = Math.abs(enemyX[i] - ((screenWidth >> 1)<<6) + 100 * dirX[enemyTimer[i]]);
                   dy = Math.abs(enemyY[i] - (((screenHeight >> 1) + scrollOffset)<<6) + 100 * dirY[enemyTimer[i]]);
                   if (dx < halfWidth<<6 && dy < halfHeight<<6) {
                      enemyX[i] += 100 * dirX[enemyTimer[i]];
                      enemyY[i] += 100 * dirY[enemyTimer[i]];
                   } else {
                      enemyTimer[i] = randomInRange(0, 7);
                   } 
                   attackTimer--;
                   if (attackTimer <= 0) {
                      attackTimer = 200;
                      spawnWave(3, scrollOffset / (level.tileSize) - 1,randomInRange(7, 12));
                   } 
                   if (enemyCount ==1) enemyState[i] = 2;
                   
                } 
                if (enemyState[i] == 2) {
                   enemyY[i] += 50;
                   if ((enemyY[i]>>6) - scrollOffset > screenHeight * 3 >> 1) {
                      bossActive = false;
                      removeEnemy(i);
                      groupAlive[enemyGroup[i]]--;
                      bossSprites[0] = null;
                      bossSprites[1] = null;
                   } 
                } 
               
                break; 
              // Stage-3 body: roams at half the stage-4 pace and calls enemy2 formations (13..18)
              // every 200 frames. It leaves when it is alone or when slot 0 no longer holds its
              // part. enemyParam runs a cycle of enemySpeed frames: above half of it, both guns
              // fire every fourth frame; between a sixth and a third, the ray is active.
              case 130:
                 if (enemyState[i] == 0) {
                    enemyY[i] += 100;
                    if ((enemyY[i]>>6) - scrollOffset > (screenHeight >> 1)) {
                       enemyTimer[i] = 0;
                       enemyState[i] = 1;
                    } 
                 } 
                 if (enemyState[i] == 1) {
                    dx = Math.abs(enemyX[i] - ((screenWidth >> 1)<<6) + 100 * dirX[enemyTimer[i]]);
                    dy = Math.abs(enemyY[i] - (((screenHeight >> 1) + scrollOffset)<<6) + 100 * dirY[enemyTimer[i]]);
                    if (dx < halfWidth<<6 && dy < halfHeight<<6) {
                       enemyX[i] += 100 * dirX[enemyTimer[i]]>>1;
                       enemyY[i] += 100 * dirY[enemyTimer[i]]>>1;
                    } else {
                       enemyTimer[i] = randomInRange(0, 7);
                    } 
                       attackTimer--;
                       if (attackTimer <= 0) {
                      attackTimer = 200;
                      spawnWave(3, scrollOffset / (level.tileSize) - 1,
                              randomInRange(13, 18));
                      
                    } 
                    if ((enemyCount == 1)|| enemyType[0] != 131)  {
                        enemyState[i] = 2;
                        
                    }
                       
                    enemyParam[i]--;
                    if (enemyParam[i] <= 0)
                       enemyParam[i] = enemySpeed[i]; 
                    if (enemyParam[i] > enemySpeed[i]>>1) {
                       if (enemyParam[i] % 4 == 0) {
                          spawnBullet(1, 10, enemyX[i] + ((bossOffsets[4] -
                        		  (bossSprites[0].frameWidth>>1))<<6), enemyY[i] +
                        ((bossOffsets[5] -  (bossSprites[0].frameHeight>>1))<<6), true, 3, 0, 400); 
                     
                          spawnBullet(1, 10, enemyX[i] + ((bossOffsets[6] -
                        		  (bossSprites[0].frameWidth>>1))<<6), enemyY[i] +
                        ((bossOffsets[7] - (bossSprites[0].frameHeight>>1))<<6), true, 3, 0, 400);
                          
                       } 
                    } else if (enemyParam[i] > enemySpeed[i] / 6 && 
                  	  enemyParam[i] < enemySpeed[i] / 3) {
                       // ray is active: hits the player below the boss
                       int x1 = enemyX[i] + ((bossOffsets[2] - (bossSprites[0].frameWidth>>1)-raySprite.frameWidth)<<6);
                       int x2 = enemyX[i] + ((bossOffsets[2] - (bossSprites[0].frameWidth>>1)+raySprite.frameWidth)<<6);
                       int y1 = enemyY[i]  + ((-(bossSprites[0].frameHeight>>1) + bossOffsets[3])<<6);
                    
                       // The ray covers one ray width either side of its origin and everything
                       // below it; the player loses 4 energy per frame inside.
                       if (playerX > x1 && playerX < x2 && playerY > y1) {
                          int delta = playerSprite.frameWidth<<5;
                          spawnEffect(playerX + delta, playerY, 1, false);
                          spawnEffect(playerX - delta, playerY, 1, false);
                          spawnEffect(playerX, playerY + delta, 1, false);
                          spawnEffect(playerX, playerY - delta, 1, false);
                          energy-=4; 
                       }
                    }
                    
                 } 
                 if (enemyState[i] == 2) {
                    enemyY[i] += 50;
                    if ((enemyY[i]>>6) - scrollOffset > screenHeight * 3 >> 1) {
                       bossActive = false;
                       removeEnemy(i);
                       groupAlive[enemyGroup[i]]--;
                       bossSprites[0] = null;
                       bossSprites[1] = null;
                    } 
                 } 
                
                break; 
              // Stage 0/5 body: enters faster and stops screenHeight/16 above the middle (h<<2>>6
              // is h/16), then roams with the box check shifted by that amount. It leaves once all
              // three chain heads are dead, pins those heads to its attachment points every frame
              // and hurts the player on contact.
              case 140:
                if (enemyState[i] == 0) {
                   enemyY[i] += 200;
                   if ((enemyY[i]>>6) - scrollOffset > (screenHeight >> 1) - (screenHeight << 2 >> 6)) {
                      enemyTimer[i] = 0;
                      enemyState[i] = 1;
                    
                   } 
                } 
                if (enemyState[i] == 1) {
                   dx = Math.abs(enemyX[i] - ((screenWidth >> 1)<<6) + 100 * dirX[enemyTimer[i]]);
                   dy = Math.abs(enemyY[i] - (((screenHeight >> 1) + scrollOffset)<<6) + (screenHeight<<2) + 100 * dirY[enemyTimer[i]]);
                   if (dx < halfWidth<<6 && dy < halfHeight<<6) {
                      enemyX[i] += 100 * dirX[enemyTimer[i]];
                      enemyY[i] += 100 * dirY[enemyTimer[i]];
                   } else {
                      enemyTimer[i] = randomInRange(0, 7);
                   } 
                   
                   attackTimer--;
                   if (attackTimer <= 0) {
                      attackTimer = 200;
                   }    
                   if ((enemyType[leftArmHead] != 141 ||  enemyHp[leftArmHead] <= 0) &&
                		   (enemyType[rightArmHead] != 141 || enemyHp[rightArmHead]<=0) && 
                		   (enemyType[tailHead] != 141 || enemyHp[tailHead]<=0)
                		   ) {
                           enemyState[i] = 2;
                       }
                    
                } 
                if (enemyState[i] == 2) {
                   enemyY[i] += 50;
                   if ((enemyY[i]>>6) - scrollOffset > screenHeight * 3 >> 1) {
                      bossActive = false;
                      removeEnemy(i);
                      groupAlive[enemyGroup[i]]--;
                      for (int i2=0; i2<6; i2++) bossSprites[i2] = null;
                   } 
                
                } 
                // Attachment points are pixel offsets from the body's top-left corner, converted
                // to 1/64 units.
                if (enemyType[leftArmHead] == 141) {
                	enemyX[leftArmHead] = enemyX[i]+(bossPartOffsets[0]<<6)-(bossSprites[0].frameWidth<<5);
                	enemyY[leftArmHead] = enemyY[i]+(bossPartOffsets[1]<<6)-(bossSprites[0].frameHeight<<5);
                	
                }
                if (enemyType[rightArmHead] == 141) { 
                   	enemyX[rightArmHead] = enemyX[i]+(bossPartOffsets[4]<<6)-(bossSprites[0].frameWidth<<5);
                	enemyY[rightArmHead] = enemyY[i]+(bossPartOffsets[5]<<6)-(bossSprites[0].frameHeight<<5);
                }
                if (enemyType[tailHead] == 141) {
                	enemyX[tailHead] = enemyX[i]+(bossPartOffsets[2]<<6)-(bossSprites[0].frameWidth<<5);
                	enemyY[tailHead] = enemyY[i]+(bossPartOffsets[3]<<6)-(bossSprites[0].frameHeight<<5);
                	 
                } 
                if (isNearPlayer(enemyX[i], enemyY[i], enemyHitRadius[i])) {
                   energy--;
                   spawnEffect(playerX, playerY, 1, false);
                }    
               break;  
             // A linked segment pulls its next segment a quarter of the way toward a target each
             // frame. The target is this segment plus half its stored offset, plus 5/8 of the
             // offset's size along the body's current direction (straight down while the body
             // enters).
             case 141:
                if (enemyLink[i] >= 0) {
                   int j = enemyLink[i];
                   if (enemyType[j] == 141 && enemyHp[j] > 0) {
                      // pull the next segment towards this one
                      int index = enemyTimer[bossIndex];
                      int vx = dirX[index];
                      int vy = dirY[index];
                      if (enemyState[bossIndex] == 0) {
                         vx = 0;
                         vy = 2;
                      } 
                      int tx = enemyX[i] + (enemyState[i]>>1) + (Math.abs(enemyState[i])*vx*5>>3);
                      int ty = enemyY[i] + (enemyTimer[i]>>1) + (Math.abs(enemyTimer[i])*vy*5>>3);
                      dx2 = tx - enemyX[j];
                      dx2 = dx2>>2;
                      enemyX[j] += dx2;
                      dx2 = ty - enemyY[j];
                      dx2 = dx2>>2;
                      enemyY[j] += dx2;
                   } else {
                      // When the next segment is gone, this one becomes the tip: it unlinks and
                      // turns hittable, so each chain is destroyed from its tip inward.
                      enemyLink[i] = -1;
                      enemyCanHit[i] = true;
                   } 
                } else {
                   // A tip fires straight down about once in 41 frames and hurts the player on
                   // contact.
                   if (randomInRange(0, 40) == 0)
                      spawnBullet(1, 10, enemyX[i], enemyY[i], true, 1, 0, 200);
                   
                   nearPlayer = isNearPlayer(enemyX[i], enemyY[i], enemyHitRadius[i]);
                   if (nearPlayer) {
                      energy--;
                      spawnEffect(playerX, playerY, 1, false);
                   } 
                } 
                break;  
             default:
                break;
            } 
            // Dead enemies are removed here, including those shot in updateBullets, which already
            // settled their group.
            if (enemyHp[i] <= 0) {
                removeEnemy(i);
            } else if (type < 100 && ((enemyY[i]>>6) - scrollOffset > screenHeight + screenHeight || (enemyY[i]>>6) - scrollOffset < -screenHeight)) {
                removeEnemy(i);
                groupAlive[enemyGroup[i]]--;
                groupHealthSum[enemyGroup[i]]= -1; 
            } 
         } 
      } 

	/**
	 * Counts the bomb down and ends specialPhase at zero. Only mode 0 fires from here, a straight
	 * shot every other frame; update handles the other modes.
	 */
	private void updateBombAttack() {
		bombTimeLeft--;
		if (bombTimeLeft <= 0) {
			specialPhase = false;
			return;
		}
		switch (bombMode) {
		case 0: 
			if ((bombTimeLeft & 1) == 0) 
				spawnBullet(1, 0, playerX, playerY - 640, false, 1, 0, -400); 
			break; 
		default:
			break;
		}
		}

	/**
	 * Sets the colour to (first*step + second*(8-step))/8 for pair fadeIndex, with step clamped to
	 * 0..7. Pair 0 at step 4 gives (132*4+250*4)/8 = 191, then 208 and 243.
	 */
	private void setFadeColor(Graphics gfx, int fadeIndex, int step) {
		if (step < 0) 
			step = 0;
		if (step >= 8)
			step = 7;
		int index = fadeIndex<<1; 
		int red0 = fadeColors[index][0] *step +fadeColors[index+1][0]*(8-step);
		int green0 = fadeColors[index][1] *step +fadeColors[index+1][1]*(8-step);
		int blue0 = fadeColors[index][2] *step +fadeColors[index+1][2]*(8-step);
		gfx.setColor(red0/8, green0/8, blue0/8);
	}

	/**
	 * Bubble-sorts all 40 entries of enemyOrder by enemyDepth, repeating until a pass makes no
	 * swap; equal depths keep their order.
	 */
	private void sortEnemyOrder() {
		boolean finished = false;
		while (finished == false) {
			finished = true; 
			for (int i = 0; i < 40-1; i++) {
				if (enemyDepth[enemyOrder[i]] > enemyDepth[enemyOrder[i+1]]) {
					finished = false; 
					int temp = enemyOrder[i];
					enemyOrder[i] = enemyOrder[i+1];
					enemyOrder[i+1] = temp; 
				}
			}
			
		}
		}

	/**
	 * Integer square root found by testing bits from high to low; a bit is kept while the square
	 * with it still fits, so 50 yields 7 (49 fits, 64 does not). Exact squares return early,
	 * negative input gives -1 and 0 gives 0.
	 */
	private int isqrt(int x) {
		if (x < 0)
			return -1;
		if (x == 0)
			return 0;
		int start;
		
		// Inputs of 1 or 2 start at bit 1<<1, all others at 1<<15, so results stay below 65536.
		if (x <= (1<<sqrtShift))
			start = 1<<sqrtShift;
		else
			start = 1<<((sqrtBitsHigh - 2 + sqrtShift)>>1);
		
		int value = 0;
		for (int bit = start; bit != 0; bit >>=1) {
			int test = (value + bit)*(value + bit);
			if (test <= x)
				value +=bit; 
			if (test == x)
				return value; 
		}
		return value; 
		}

}
