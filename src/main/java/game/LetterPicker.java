package game;

import javax.microedition.lcdui.Graphics;

public final class LetterPicker {
  public LetterPicker(int screenWidth, int screenHeight, int saeulenx,
                             int saeuleny, int saeulenxbis, int saeulenybis,
                             int textX, int textY, Engine screen, int maxTextLength) {
    this.cursorCol = 0;
    this.cursorRow = 0;
    this.screen = screen;
    this.screen.text = "";
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    maxLength = maxTextLength;
    left = saeulenx;
    right = saeulenxbis;
    top = saeuleny;
    bottom = saeulenybis;
    this.textX = textX;
    this.textY = textY;
  }
  public final void paint(Graphics graphics) {
    int left2 = right - left;
    int top2 = bottom - top;
    int nextCharacter = 97;
    // Offsets that centre one glyph inside a cell of the 7-column by 4-row grid.
    int dX = (left2 / 7) / 2 - screen.digitAdvances[screen.currentIndex] / 2;
    int dY = (top2 / 4) / 2 - screen.lineHeights[screen.currentIndex] / 2;
    // Walks the grid row by row from 'a'; the last row holds only five letters, so 26 cells get a
    // letter and the two right cells of row 3 are left for the label drawn below.
    for (int y = 0; y < 4; y++)
    {
        for (int x = 0; x < 7; x++)
        {
            if (x < 5 || y < 3)
            {
                screen.drawChar(graphics,
                                left + dX + x * (left2 / 7),
                                top + dY + y * (top2 / 4),
                                (char)nextCharacter);
                nextCharacter++;
            }
        }
    }

    screen.drawTranslation(graphics,
                    left + dX + 5 * (left2 / 7) - 2,
                    top + dY + 3 * (top2 / 4),
                    56);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0, 0, 0);
	// Columns 5 and 6 of row 3 form one double-width cell, so the cursor frame spans two cell
	// widths there.
	if ((cursorCol == 5 || cursorCol == 6) && cursorRow == 3) {
	  graphics.drawLine(left + 5 * (left2 / 7), top + cursorRow * (top2 / 4), left + 5 * (left2 / 7), top + cursorRow * (top2 / 4) + (top2 / 4));
	  graphics.drawLine(left + 5 * (left2 / 7), top + cursorRow * (top2 / 4), left + 5 * (left2 / 7) + (left2 / 7) * 2, top + cursorRow * (top2 / 4));
	  graphics.drawLine(left + 5 * (left2 / 7) + (left2 / 7) * 2, top + cursorRow * (top2 / 4), left + 5 * (left2 / 7) + (left2 / 7) * 2, top + cursorRow * (top2 / 4) + (top2 / 4));
	  graphics.drawLine(left + 5 * (left2 / 7), top + cursorRow * (top2 / 4) + (top2 / 4), left + 5 * (left2 / 7) + (left2 / 7) * 2, top + cursorRow * (top2 / 4) + (top2 / 4)); }
	else {
	  graphics.drawLine(left + cursorCol * (left2 / 7), top + cursorRow * (top2 / 4), left + cursorCol * (left2 / 7), top + cursorRow * (top2 / 4) + (top2 / 4));
	  graphics.drawLine(left + cursorCol * (left2 / 7), top + cursorRow * (top2 / 4), left + cursorCol * (left2 / 7) + (left2 / 7), top + cursorRow * (top2 / 4));
	  graphics.drawLine(left + cursorCol * (left2 / 7) + (left2 / 7), top + cursorRow * (top2 / 4), left + cursorCol * (left2 / 7) + (left2 / 7), top + cursorRow * (top2 / 4) + (top2 / 4));
	  graphics.drawLine(left + cursorCol * (left2 / 7), top + cursorRow * (top2 / 4) + (top2 / 4), left + cursorCol * (left2 / 7) + (left2 / 7), top + cursorRow * (top2 / 4) + (top2 / 4));
	}

    screen.drawTranslation(graphics, textX, textY, 55);
    // The typed text starts one character width past the length of labels[0], so it follows that
    // label on the same line.
    screen.drawText(graphics,
                      textX +
                      screen.digitAdvances[screen.currentIndex] *
                      (screen.translations[0].length() + 1), textY,
                      screen.text);
    screen.drawAligned(graphics, 0, 0, 53, 32);
    screen.drawAligned(graphics, 0, 0, 54, 40);
  }
  /**
   * Returns false only when fire is pressed on the double-width cell in row 3; every other input
   * returns true.
   */
  final boolean handleInput() {
    int keyPressed = 0;
    if (screen.leftKeyDown || screen.digitKeysDown[1] || screen.digitKeysDown[4] ||
        screen.digitKeysDown[7]) {
	  keyPressed = 1;
	  // Inside the double-width cell, column 6 is treated as 5 so one left step leaves the cell
	  // instead of landing on its other half.
	  if (cursorRow == 3 && cursorCol == 6) cursorCol = 5;
      if(--cursorCol < 0)
	    cursorCol = 6;
	}
    if (screen.rightKeyDown || screen.digitKeysDown[3] || screen.digitKeysDown[6] ||
        screen.digitKeysDown[9]) {
      keyPressed = 1;
      // Set to -1 so the increment below wraps to column 0 and skips column 6.
      if (cursorRow == 3 && cursorCol == 5) cursorCol = -1;
      if(++cursorCol > 6)
        cursorCol = 0;
    }
    if (screen.upKeyDown || screen.digitKeysDown[1] || screen.digitKeysDown[2] || screen.digitKeysDown[3]) {
      keyPressed = 1;
      if(--cursorRow < 0)
        cursorRow = 3;
    }
    if (screen.downKeyDown || screen.digitKeysDown[7] || screen.digitKeysDown[8] || screen.digitKeysDown[9]) {
      keyPressed = 1;
      if(++cursorRow > 3)
        cursorRow = 0;
    }
    if (screen.fireKeyDown || screen.digitKeysDown[5]) {
      keyPressed = 1;
	  if ((cursorCol == 5 || cursorCol == 6) && cursorRow == 3) return false;
      // The character is 'A' plus the cell index, e.g. row 1 column 2 gives 65+9, 'J'; input past
      // maxLength is dropped.
      if (screen.text.length() < maxLength)
        screen.text = (new StringBuffer()).append(screen.text).append("").append((char) (cursorCol + cursorRow * 7 + 65)).toString();
    }
    // Backspace is cleared here on its own, so it does not count as a key press for clearKeys.
    if (screen.rightSoftKeyDown) {
      screen.rightSoftKeyDown = false;
      if (screen.text.length() > 0) {
        screen.text = screen.text.substring(0, screen.text.length() - 1);
      }
    }
    if (keyPressed != 0) {
      screen.reset();
    }
    return true;
  }
  int              left;
  int              right;
  int              top;
  int              bottom;
  private Engine screen;
  private int maxLength;
  private int screenWidth;
  private int screenHeight;
  int                 textX;
  int                 textY;
  private int                 cursorCol;
  private int                 cursorRow;
}
