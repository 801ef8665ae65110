/*
 * Draws an on-screen letter grid and turns key presses into typed text kept in engine.text. The
 * grid has 7 columns by 4 rows: 26 lowercase letters fill rows 0 to 2 and the first five cells of
 * row 3, and the last two cells of row 3 form one merged cell drawn with translation 56.
 * handleInput() moves a cursor, appends or deletes characters and returns false when fire is
 * pressed on the merged cell; paint() renders the grid, the cursor box and the current text.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class LetterPicker {
  public LetterPicker(int screenWidth, int screenHeight, int left,
                             int top, int right, int bottom,
                             int textX, int textY, Engine engine, int maxTextLength) {
    this.cursorCol = 0;
    this.cursorRow = 0;
    this.engine = engine;
    this.engine.text = "";
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    maxLength = maxTextLength;
    this.left = left;
    this.right = right;
    this.top = top;
    this.bottom = bottom;
    this.textX = textX;
    this.textY = textY;
  }
  public final void paint(Graphics graphics) {
    int gridWidth = right - left;
    int gridHeight = bottom - top;
    // Character 97 is 'a'; it advances once per drawn cell, so the 26 drawn cells run 'a' through
    // 'z'.
    int nextCharacter = 97;
    // dX and dY center a glyph within one cell using the current font's digit advance and line
    // height.
    int dX = (gridWidth / 7) / 2 - engine.digitAdvances[engine.currentIndex] / 2;
    int dY = (gridHeight / 4) / 2 - engine.lineHeights[engine.currentIndex] / 2;
    for (int y = 0; y < 4; y++)
    {
        for (int x = 0; x < 7; x++)
        {
            if (x < 5 || y < 3)
            {
                engine.drawChar(graphics,
                                left + dX + x * (gridWidth / 7),
                                top + dY + y * (gridHeight / 4),
                                (char)nextCharacter);
                nextCharacter++;
            }
        }
    }

    engine.drawTranslation(graphics,
                    left + dX + 5 * (gridWidth / 7) - 2,
                    top + dY + 3 * (gridHeight / 4),
                    56);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0, 0, 0);
	// Columns 5 and 6 of row 3 are one merged cell, so the cursor box spans two cell widths there.
	if ((cursorCol == 5 || cursorCol == 6) && cursorRow == 3) {
	  graphics.drawLine(left + 5 * (gridWidth / 7), top + cursorRow * (gridHeight / 4), left + 5 * (gridWidth / 7), top + cursorRow * (gridHeight / 4) + (gridHeight / 4));
	  graphics.drawLine(left + 5 * (gridWidth / 7), top + cursorRow * (gridHeight / 4), left + 5 * (gridWidth / 7) + (gridWidth / 7) * 2, top + cursorRow * (gridHeight / 4));
	  graphics.drawLine(left + 5 * (gridWidth / 7) + (gridWidth / 7) * 2, top + cursorRow * (gridHeight / 4), left + 5 * (gridWidth / 7) + (gridWidth / 7) * 2, top + cursorRow * (gridHeight / 4) + (gridHeight / 4));
	  graphics.drawLine(left + 5 * (gridWidth / 7), top + cursorRow * (gridHeight / 4) + (gridHeight / 4), left + 5 * (gridWidth / 7) + (gridWidth / 7) * 2, top + cursorRow * (gridHeight / 4) + (gridHeight / 4)); }
	else {
	  graphics.drawLine(left + cursorCol * (gridWidth / 7), top + cursorRow * (gridHeight / 4), left + cursorCol * (gridWidth / 7), top + cursorRow * (gridHeight / 4) + (gridHeight / 4));
	  graphics.drawLine(left + cursorCol * (gridWidth / 7), top + cursorRow * (gridHeight / 4), left + cursorCol * (gridWidth / 7) + (gridWidth / 7), top + cursorRow * (gridHeight / 4));
	  graphics.drawLine(left + cursorCol * (gridWidth / 7) + (gridWidth / 7), top + cursorRow * (gridHeight / 4), left + cursorCol * (gridWidth / 7) + (gridWidth / 7), top + cursorRow * (gridHeight / 4) + (gridHeight / 4));
	  graphics.drawLine(left + cursorCol * (gridWidth / 7), top + cursorRow * (gridHeight / 4) + (gridHeight / 4), left + cursorCol * (gridWidth / 7) + (gridWidth / 7), top + cursorRow * (gridHeight / 4) + (gridHeight / 4));
	}

    engine.drawTranslation(graphics, textX, textY, 55);
    // The typed text starts translations[0].length()+1 digit advances to the right of textX.
    engine.drawText(graphics,
                      textX +
                      engine.digitAdvances[engine.currentIndex] *
                      (engine.translations[0].length() + 1), textY,
                      engine.text);
    engine.drawAligned(graphics, 0, 0, 53, 32);
    engine.drawAligned(graphics, 0, 0, 54, 40);
  }
  final boolean handleInput() {
    int keyPressed = 0;
    // Digit keys double as a keypad: 1, 4, 7 move left, 3, 6, 9 right, 1, 2, 3 up and 7, 8, 9
    // down, so corner digits move diagonally.
    if (engine.leftKeyDown || engine.digitKeysDown[1] || engine.digitKeysDown[4] ||
        engine.digitKeysDown[7]) {
	  keyPressed = 1;
	  // On the merged cell, stepping left first treats the cursor as column 5, so it lands on
	  // column 4 instead of staying inside the merged cell.
	  if (cursorRow == 3 && cursorCol == 6) cursorCol = 5;
      if(--cursorCol < 0)
	    cursorCol = 6;
	}
    if (engine.rightKeyDown || engine.digitKeysDown[3] || engine.digitKeysDown[6] ||
        engine.digitKeysDown[9]) {
      keyPressed = 1;
      // Setting -1 makes the increment below wrap straight to column 0, stepping over the other
      // half of the merged cell.
      if (cursorRow == 3 && cursorCol == 5) cursorCol = -1;
      if(++cursorCol > 6)
        cursorCol = 0;
    }
    if (engine.upKeyDown || engine.digitKeysDown[1] || engine.digitKeysDown[2] || engine.digitKeysDown[3]) {
      keyPressed = 1;
      if(--cursorRow < 0)
        cursorRow = 3;
    }
    if (engine.downKeyDown || engine.digitKeysDown[7] || engine.digitKeysDown[8] || engine.digitKeysDown[9]) {
      keyPressed = 1;
      if(++cursorRow > 3)
        cursorRow = 0;
    }
    if (engine.fireKeyDown || engine.digitKeysDown[5]) {
      keyPressed = 1;
	  // Movement is applied before this check, so fire pressed together with a direction acts on
	  // the new cell. Fire on the merged cell is the only path that returns false.
	  if ((cursorCol == 5 || cursorCol == 6) && cursorRow == 3) return false;
      if (engine.text.length() < maxLength)
        engine.text = engine.text + (char) (cursorCol + cursorRow * 7 + 65);
    }
    // Backspace is cleared here on its own, so it does not count as a key press for reset.
    if (engine.rightSoftKeyDown) {
      // Clearing the flag consumes this press, so one press deletes at most one character here.
      engine.rightSoftKeyDown = false;
      if (engine.text.length() > 0) {
        engine.text = engine.text.substring(0, engine.text.length() - 1);
      }
    }
    if (keyPressed != 0) {
      engine.reset();
    }
    return true;
  }
  int              left;
  int              right;
  int              top;
  int              bottom;
  private Engine engine;
  private int maxLength;
  private int screenWidth;
  private int screenHeight;
  int                 textX;
  int                 textY;
  private int                 cursorCol;
  private int                 cursorRow;
}
