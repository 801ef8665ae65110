/*
 * Keeps one screen's key state, spots two fixed key sequences, draws strings and numbers in the
 * default font with screen-relative alignment, and plays up to four sound slots. onKey and
 * onKeyReleased turn raw key codes into held-key flags that the game reads. setLocale fills the
 * translations table from a resource, and drawAligned, drawTranslation, drawNumber and drawChar
 * all end in drawLabel. loadSound fills the players array; startPlayer records the slot in
 * currentPlayer so that pauseSound and resumeSound can act on it later.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Engine {

	// maximum number of entries read from trad.txt
	
	public static int maxEntries=350;   

	
	
    /**
     * Screen size is the box that alignment offsets and the drawing clip are measured against.
     */
    public int             screenHeight;
    public int             screenWidth;
    
       /**
        * Set by onKey on a full sequence match and cleared by the next key that breaks the
        * sequence, so callers must read them between keys.
        */
       boolean bonusStageCodeDone;
       boolean cheatCodeDone;
    

    public boolean         active;

    int bonusStageCodeIndex;
    int cheatCodeIndex;

        int[]   bonusStageCode      = { 52, 54, 50, 56, 52, 54, 50, 56  };
        int[]   cheatCode      = { 50, 52, 56, 54, 54, 56, 52, 50, 53 };
        /**
         * Read in pairs, so two codes map to each of up, down, left, right, fire and the right
         * soft key.
         */
        int[] keyCodes        = { -1, 1, -2, 6, -3, 2, -4, 5, -5, -6, -7, -8 };
        boolean downKeyDown;
    
	public int     currentIndex;
    /**
     * Each array is indexed by currentIndex, one slot per font index.
     */
    public int[] numberBaseWidths;
    public int[] lineHeights;
    public int[] digitAdvances;

    /**
     * -1 means no slot has been chosen yet, so resumeSound and pauseSound do nothing.
     */
    public int  currentPlayer;

    private int             itemCount;
    private int             entryCount;
    private int[][] lineWidths;
    
    /**
     * One resource stream per sound slot, filled by loadSound and passed to the player made for
     * that slot.
     */
    InputStream[] streams;
    


    public Engine(int screenWidth, int screenHeight, int itemCount)
    {
        
        active = true;
        upKeyDown = false;
        downKeyDown = false;
        leftKeyDown = false;
        rightKeyDown = false;
        fireKeyDown = false;
        rightSoftKeyDown = false;
        leftSoftKeyReleased = true;
        // Must be allocated before reset runs below, as reset clears every element.
        digitKeysDown        = new boolean[10];
        currentIndex = 0;
        numberBaseWidths = new int[3];
        lineHeights = new int[3];
        digitAdvances = new int[3];
        // Every font index measures the font that drawLabel draws with.
        for (int i = 0; i < 3; i++) {
            lineHeights[i] = Font.getDefaultFont().getHeight();
            numberBaseWidths[i] = Font.getDefaultFont().charWidth('0');
            digitAdvances[i] = numberBaseWidths[i];
        }
        entryCount = 0;
        text = "";
        bonusStageCodeIndex = 0;
       bonusStageCodeDone = false;
        cheatCodeIndex = 0;
        cheatCodeDone = false;
        soundEnabled = true;
        players               = null;
        streams               = null;
        currentPlayer         = -1;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.itemCount = itemCount;

        // All entries start null, and drawLabel skips null, so translated text draws nothing until
        // setLocale has loaded a table.
        translations = new String[maxEntries]; 

         // Locale precedence is GameMidlet.language, then the device property, then "en". It is
         // static, so all instances share it. Translations are loaded only by setLocale.
         locale = GameMidlet.language;
        
        if (locale == null) {
            locale = System.getProperty("microedition.locale");
        }
        if (locale == null) {
            locale = "en";
        }

        // Every row gets the same widths, because loadTranslations measures each string once with
        // the default font and copies it into all rows.
        lineWidths = new int[4][maxEntries];
        reset();
       
 	    // All slots start null, so startPlayer returns early for any slot that loadSound has not
 	    // filled.
 	    players               = new Player[4];

        for (int i = 0; i < 4; ++i) {
          
            players[i] = null;
            
        }
        streams               = new InputStream[4];
        System.gc();
    }
    
	public final void drawText(Graphics g, int x, int y , String text) {
    	drawLabel(g, x, y, text);
    	
	}
    public final void onKey(int key) {

	        // A wrong key sends progress back to 0 and is not re-tried as the first key of the
	        // sequence. For example, 52, 52 leaves bonusStageCodeIndex at 0. The Done flag stays set
	        // after a full match until a key breaks the sequence again.
	        if (bonusStageCode[bonusStageCodeIndex] == key) {
	            ++bonusStageCodeIndex;
	            if (bonusStageCodeIndex == bonusStageCode.length) {
	            	bonusStageCodeDone = true;
	                bonusStageCodeIndex = 0;
	            }
	        } else {
	            bonusStageCodeIndex = 0;
	            bonusStageCodeDone = false;

	        }
	        // Tracked the same way as the bonus sequence, but separately, so one key press can
	        // advance or reset both at once.
	        if (cheatCode[cheatCodeIndex] == key) {
	            ++cheatCodeIndex;
	            if (cheatCodeIndex == cheatCode.length) {
	            	cheatCodeDone = true;
	                cheatCodeIndex = 0;
	            }
	        } else {
	            cheatCodeIndex = 0;
	            cheatCodeDone = false;
	        }
			        
	        
        if (key == keyCodes[0] || key == keyCodes[1]) {
            upKeyDown = true;
        }
        if (key == keyCodes[2] || key == keyCodes[3]) {
            downKeyDown = true;
        }
        if (key == keyCodes[4] || key == keyCodes[5]) {
            leftKeyDown = true;
        }
        if (key == keyCodes[6] || key == keyCodes[7]) {
            rightKeyDown = true;
        }
        // keyCodes[9] sets both fireKeyDown and leftSoftKeyDown.
        if (key == keyCodes[8] || key == keyCodes[9]) {
            fireKeyDown = true;
        }
        if (key == keyCodes[9]) {
            leftSoftKeyDown = true;
        }
        if (key == keyCodes[10] || key == keyCodes[11]) {
            rightSoftKeyDown = true;
        }
        // Codes 48 to 57 are the digit keys; subtracting 48 gives the array slot, so 53 sets
        // digitKeysDown[5].
        if (key >= 48 && key <= 57) {
            digitKeysDown[key - 48] = true;
        }
    }

    public final void onKeyReleased(int key) {
        if (key == keyCodes[0] || key == keyCodes[1]) {
            upKeyDown = false;
        }
        if (key == keyCodes[2] || key == keyCodes[3]) {
            downKeyDown = false;
        }
        if (key == keyCodes[4] || key == keyCodes[5]) {
            leftKeyDown = false;
        }
        if (key == keyCodes[6] || key == keyCodes[7]) {
            rightKeyDown = false;
        }
        if (key == keyCodes[8] || key == keyCodes[9]) {
            fireKeyDown = false;
        }
        if (key == keyCodes[9]) {
            leftSoftKeyDown = false;
            // Only the release sets this flag back to true.
            leftSoftKeyReleased = true;
        }
        if (key == keyCodes[10] || key == keyCodes[11]) {
            rightSoftKeyDown = false;
        }
        if (key >= 48 && key <= 57) {
            digitKeysDown[key - 48] = false;
        }
    }
 	 boolean upKeyDown;
     boolean leftKeyDown;
     boolean fireKeyDown;
     boolean rightSoftKeyDown;
     boolean leftSoftKeyDown;
     boolean leftSoftKeyReleased;
     boolean rightKeyDown;
     boolean[]             digitKeysDown;
    
    
    
         /**
          * Errors are swallowed, so a failed load can leave the slot null or holding a player that
          * was never prefetched. A loop count of -1 repeats without end; prefetch gets resources
          * ready before start is called. musicSupported is set only when slot 0 loads.
          */
         final void loadSound(String filename, boolean isMIDI, boolean loop, int soundIndex) {
        
        try {
          
            streams[soundIndex] = getClass().getResourceAsStream(filename);
            if (isMIDI)
                players[soundIndex] = Manager.createPlayer(streams[soundIndex], "audio/midi");
            else
                players[soundIndex] = Manager.createPlayer(streams[soundIndex], "audio/x-wav");
            players[soundIndex].realize();
            if (loop) {
              
                players[soundIndex].setLoopCount(-1);
               
            } else {
            
                
                
                players[soundIndex].setLoopCount(1);
            }
            
            players[soundIndex].prefetch();
            if (soundIndex == 0)
                musicSupported = true;
        }
        catch (MediaException mediaexception) {
        }
        catch (IOException ioexception) {
        }
        
        
    }
  
 	
 	
 	
    /**
     * Scans for a header whose text begins with the locale bytes, then reads CR LF terminated
     * lines as entries until the next '['. Only a prefix is compared, so locale "en" matches a
     * header such as "[en-GB]". Each byte becomes one char, so the file must use a single-byte
     * encoding.
     */
    private boolean loadTranslations()
   {
        entryCount = 0;
        int k = locale.length();
        byte[] b = new byte[1];  
        String  s ="";
        byte[] bs = locale.getBytes();
        InputStream is = getClass().getResourceAsStream("/level/trad.txt"); 
        boolean loc = false;
        try
        {
        	
        	while (loc == false)
        		{
        			// Running out of input before a matching header is found means no entry is
        			// read and false is returned.
        			if (is.read(b) < 0) return false;
        			if (b[0] =='[')
                    	{
                       	 	loc = true;
                    	 	for (int i =0; i<k;i++)
                    	 		{
                    	 			is.read(b);
                    	 		 	// On a mismatch, the loop ends early and the scan goes on to
                    	 		 	// the next header.
                    	 		 	if (b[0] != bs[i]){i = k; loc = false;}
                    	 		}
                    	 		while (b[0] != ']'){is.read(b);}
                   	}
        	
        	}
        	
            // Skips the two bytes that end the header line.
            is.read(b);         
            is.read(b);         

            while (b[0] != '[') 
            {
            	is.read(b);
            	if (b[0] == 0x0D)
            	{
                	// Consumes the LF and then the first byte of the next line; that byte is
                	// appended below unless it opens a new header.
                	is.read(b);	 
                	is.read(b); 	 
                	translations[entryCount] = s;
                	for (int i = 0; i < lineWidths.length; i++)
                		lineWidths[i][entryCount] = Font.getDefaultFont().stringWidth(s);
                 	s = "";
                 	entryCount++;
                 	if (entryCount == maxEntries)
                 	{
                 		System.out.println("iNofTrads>MAXNOFTRADS !! make MAXNOFTRADS bigger !(MultiOutPut Class)");
                 	}
             	}
            	if (b[0] != '[')
            	{
                	s=s+(char)b[0] ;                                           
            	}
            }

            return true;
        }
        catch(IOException ioexception)
        {
            System.out.println("ERROR: chargement trad.txt");
        }
        finally
        {
            try { is.close(); } catch(IOException ioexception) {}
        }
        
        
        return false;
    }
 	
    
  
    /**
     * locale is static, so the new value applies to every instance, not only this one.
     */
    final void setLocale(String locale)
    {
        this.locale = locale;
        loadTranslations();
    }
    
   

    public final void drawAligned(Graphics g,int x, int y , int stringIndex, int alignment)
    {
        if (stringIndex < maxEntries)
        {
            int l = 0;
            int k = 0;
            // Bits 8 and 32 push the text to the right or bottom edge; bits 2 and 1 are tested
            // afterwards and override them with centring. For a width of 176 and a string 40 wide,
            // bit 8 gives l = 136 and bit 2 gives l = 68; x and y are then added as offsets.
            if ((alignment & 8) != 0)
            {
                l = (screenWidth - lineWidths[currentIndex][stringIndex]);
            }
            if ((alignment & 32) != 0)
            {
                 k = (screenHeight - lineHeights[currentIndex]);
            }
            if ((alignment & 2) != 0)
            {
                l = (screenWidth - lineWidths[currentIndex][stringIndex]) >> 1;
            }
            if ((alignment & 1) != 0)
            {
                k = (screenHeight - lineHeights[currentIndex]) >> 1;
            }
            drawTranslation(g, l + x, k + y , stringIndex);
        }
    }
 	
    public final void drawTranslation(Graphics g,int x, int y , int stringIndex)
    {
        // Only the upper bound is checked; entries not loaded are null and draw nothing.
        if (stringIndex < maxEntries)
        {
            drawLabel(g, x, y, translations[stringIndex]);
        }
    }
  
  
    /**
     * Draws in black with the text's top left corner at x, y, on the whole screen whatever clip
     * a sprite left.
     */
    private void drawLabel(Graphics g, int x, int y, String s)
    {
    	
    	 g.setClip(0, 0, screenWidth, screenHeight);
    	 g.setColor(0);
         if(s!=null)g.drawString(s, x, y, 0);
       
         
    }
    public final void drawChar(Graphics g, int x, int y, char c)
    {
    	
    	drawLabel(g, x, y, "" + c );
    }
    /**
     * Width is the base width plus one advance for each digit after the first. For 345 with base
     * and advance 6, t goes 345, 34, 3, so l = 18. Zero and negative numbers get only the base
     * width, and alignment then works as in drawAligned.
     */
    public final void drawNumber(Graphics g, int x, int y, int number, int alignment)
    {
        int offsetX = 0;
        int offsetY = 0;
        int t = number;
        int l = numberBaseWidths[currentIndex];
        for (; t > 9; l += digitAdvances[currentIndex])
        {
            t /= 10;
        }

        if ((alignment & 8) != 0) {offsetX = (screenWidth - l);}
        if ((alignment & 32) != 0) {offsetY = (screenHeight - lineHeights[currentIndex]);}
        if ((alignment & 2) != 0)  {offsetX = (screenWidth - l) >> 1;}
        if ((alignment & 1) != 0)  {offsetY = (screenHeight - lineHeights[currentIndex]) >> 1;}
        drawText(g, offsetX + x, offsetY + y, "" + number);
        
    }
   
    /**
     * Clears held-key flags only; leftSoftKeyReleased and the sequence progress are left
     * unchanged.
     */
    public final void reset() {
        for (int i = 0; i < 10; ++i) {
            digitKeysDown[i] = false;
        }
        upKeyDown = false;
        downKeyDown = false;
        leftKeyDown = false;
        rightKeyDown = false;
        fireKeyDown = false;
        leftSoftKeyDown = false;
        rightSoftKeyDown = false;
    }
    
    /**
     * Indexes outside 0 to itemCount - 1 are ignored and the current index is kept.
     */
    public final void setCurrentIndex(int index) {
        if (index != currentIndex && index >= 0 && index < itemCount )
            currentIndex = index;
    }

    public static String locale                = null;
    public String text;
    public boolean soundEnabled;
    public boolean musicSupported;
    public String[]       translations;
    private Player[] players;

    /**
     * Restarts the last slot passed to startPlayer, even if it could not play at that time.
     */
    final void resumeSound() {
        if (currentPlayer != -1) {
           
            startPlayer(currentPlayer);
        }
    }

    /**
     * currentPlayer is stored before any check, so a slot that is skipped here because it is
     * empty, sound is off or its index is 3 or more is still the one resumeSound will retry.
     * Realize and start errors are printed and not thrown.
     */
    final void startPlayer(int index) {
        currentPlayer = index;
        if (index >= 3) {
            return;
        } else {
            if (players[index] == null) {
                return;
            }
            if (!soundEnabled) {
                return;
            }
            try {
               
                players[index].realize();
            }
            catch (MediaException mediaexception) {
                System.out.println("Start realize exc: " + mediaexception);
            }
            try {
               
                players[index].start();
            }
            catch (MediaException mediaexception1) {
                System.out.println("Start musix exc: " + mediaexception1);
            }
        }
    }

    /**
     * Keeps currentPlayer, so a later resumeSound restarts the same slot; under the Mobile Media
     * API, start on a stopped player goes on from where it stopped.
     */
    final void pauseSound() {
        if (currentPlayer != -1 && players[currentPlayer] != null) {
            stopPlayer(currentPlayer);
        }
    }

    private void stopPlayer(int index) {
        try {
            players[index].stop();
        }
        catch (MediaException mediaexception) {
            System.out.println("Stop musix exc: " + mediaexception);
        }
    }
}
