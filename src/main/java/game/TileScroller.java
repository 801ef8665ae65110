/*
 * Scrolls a tiled level map through a view using an off-screen image one tile row taller than the
 * view, treated as a wrapping ring of tile cells. loadLevel() reads map cells and entity triples
 * from a level resource, and loadTiles() loads the tile sheet. scrollTo() then redraws the whole
 * ring for a position, scrollVertically() draws only newly exposed top rows, and paint() copies
 * the ring to the screen.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileScroller {
  public TileScroller(int width, int height, int tileSize,
                             GameCanvas gamecanvas) {
    buffer = null;
    bufferGraphics = null;
    tiles = new Image[6];
    tileSetColumns = 1;
    tileSetIndex = -1;
    readBuffer = new byte[8];
    levelIndex = -1;
    gamecanvas.setProgress(30);
    viewWidth = width;
    viewHeight = height;
    this.tileSize = tileSize;
    // bufferHeight has one spare tile row, e.g. 100 with tile 16 gives 7+1=8 rows, 128 px.
    bufferWidth = (viewWidth - 1) / tileSize + 1;
    bufferWidth *= tileSize;
    bufferHeight = (viewHeight - 1) / tileSize + 2;
    bufferHeight *= tileSize;
    bufferCols = bufferWidth / tileSize;
    bufferRows = bufferHeight / tileSize;
    gamecanvas.setProgress(35);
    try {
      buffer = Image.createImage(bufferWidth, bufferHeight);
    } catch (Exception e) {
      System.out.println("Scroller Constructor Exception: " + e);
    }
    gamecanvas.setProgress(40);
    bufferGraphics = buffer.getGraphics();
    gamecanvas.setProgress(45);
    // The map holds 8 columns by 225 rows, indexed [column][row].
    map = new short[8][225];
    gamecanvas.setProgress(50);
    for (int location = 0; location < 6; location++) {
      tiles[location] = null;
    }
    gamecanvas.setProgress(55);
  }
  private static short combineBytes(byte n1, byte n2) {
    int temp = 0;
    if (n1 < 0)
      temp = 256 + n1;
    else
      temp = n1;
    // Low byte first, with n1 treated as unsigned: n1 = -56 (200) and n2 = 1 give 200 + 256 = 456.
    return (short) (temp + (n2 << 8));
  }
  /**
   * col and row are buffer cell coordinates; the tile image is shifted so the wanted tile falls
   * inside the one-tile clip.
   */
  private void drawTile(int col, int row, int tileNumber) {
    int imageToDrawX = col * tileSize;
    int imageToDrawY = row * tileSize;
    bufferGraphics.setClip(imageToDrawX, imageToDrawY, tileSize, tileSize);
    // The sheet is shifted by the tile's sheet position: with tile 16 and 8 sheet columns, tile 10
    // is sheet column 2, row 1, so drawing into cell (3,4) places the sheet at x = 48-32 = 16, y =
    // 64-16 = 48.
    int imageToDrawYClipped = imageToDrawY -
                              tileSize *
                              (tileNumber / tileSetColumns);
    int imageToDrawXClipped = imageToDrawX -
                              tileSize * (tileNumber % tileSetColumns);
    bufferGraphics.drawImage(tiles[tileSetIndex], imageToDrawXClipped,
                             imageToDrawYClipped, 0);
  }
  final void loadLevel(int level) {
    // Reloading the same level is skipped; levelIndex starts at -1 so the first call reads.
    if (levelIndex == level)
      return;
    levelIndex = level;
    stream = getClass().getResourceAsStream("/level/" + level + ".m1b");
    if (stream == null) {
      System.out.println("Could not find map /level/" + level + ".m1b    !!!!!!");
    }
    try {
      stream.read(readBuffer, 0, 4);
      mapWidth = combineBytes(readBuffer[0], readBuffer[1]);
      mapHeight = combineBytes(readBuffer[2], readBuffer[3]);
      System.out.println("iMapTileWi=" + mapWidth + " iMapTileHe=" + mapHeight);
      for (int i = 0; i < mapHeight; i++) {
        stream.read(readBuffer, 0, mapWidth);
        int l = 0;
        for (int k1 = 0; k1 < mapWidth; k1++) {
          map[k1][i] = combineBytes(readBuffer[l++], (byte) 0);
        }
      }
      System.out.println("Maptiles read.");
      stream.read(readBuffer, 0, 2);
      // The event count is stored high byte first, the reverse of the width and height fields.
      short mapEventCount = combineBytes(readBuffer[1], readBuffer[0]);
      entityCount = 0;
      for (int i = 0; i < mapEventCount; i++) {
        stream.read(readBuffer, 0, 3);
        entities[entityCount++] = combineBytes(readBuffer[0], (byte) 0);
        entities[entityCount++] = combineBytes(readBuffer[1], (byte) 0);
        int tmp = combineBytes(readBuffer[2], (byte) 0);
        // Each event is three values: two bytes taken as they are and a third stored as its byte
        // minus 89.
        tmp += -89;
        entities[entityCount++] = (short) tmp;
      }
    } catch (IOException e) {
      System.out.println("LoadMap Exception: " + e);
    } finally {
      try {
        stream.close();
      } catch (IOException e) {
      }
    }
    // entityCount counted single values while reading; dividing by 3 turns it into the number of
    // event triples, at most 200 given 600 slots.
    entityCount /= 3;
  }
  final void loadTiles(int tileSet) {
    if (tileSetIndex == tileSet)
      return;
    // The previous sheet's image is dropped unless persistentTiles marks that set, so switching
    // back reloads it.
    if (tileSetIndex != -1 && !persistentTiles[tileSetIndex]) {
      tiles[tileSetIndex] = null;
    }
    tileSetIndex = tileSet;
    if (tiles[tileSetIndex] != null)
      return;
    try {
      tiles[tileSetIndex] = Image.createImage("/gfx/Tiles" + tileSetIndex + ".png");
    } catch (Exception e) {
      System.out.println("LoadTiles Exception: " + e);
    }
    tileSetColumns = tiles[tileSetIndex].getWidth() / tileSize;
  }
  final void paint(Graphics graphics, int originX, int originY) {
    graphics.setClip(originX, originY, viewWidth, viewHeight);
    // Shifts the ring so the cell holding the top visible tile row meets the view edge, then
    // subtracts the sub-tile offset.
    int x = originX +
            (-(tileCol % bufferCols) * tileSize - offsetX  );
    int y = originY +
            (-(tileRow % bufferRows) * tileSize - offsetY  );
    graphics.drawImage(buffer, x, y, 0);
    // A second copy one buffer height lower shows the wrapped rows: with 8 rows of 16 px, tileRow
    // 10 and offsetY 5 the first copy is at -37 and the second at 91, showing rows 0 and 1 right
    // after row 7.
    y += bufferHeight;
    graphics.drawImage(buffer, x, y, 0);
  }
  final void scrollTo(int newOffsetX, int newOffsetY) {
    offsetX = newOffsetX % tileSize;
    offsetY = newOffsetY % tileSize;
    tileCol = newOffsetX / tileSize;
    tileRow = newOffsetY / tileSize;
    mapCol = newOffsetX / tileSize;
    mapRow = newOffsetY / tileSize;
    int col = mapCol % bufferCols;
    int row = mapRow % bufferRows;
    for (int y = 0; y < bufferRows; y++) {
      for (int x = 0; x < bufferCols; x++) {
        // Map tile (tileCol+x, tileRow+y) lands in ring cell ((mapCol+x) mod bufferCols,
        // (mapRow+y) mod bufferRows), the layout paint() relies on; the map must extend bufferCols
        // and bufferRows tiles past the position.
        drawTile(col, row, map[x + tileCol][y + tileRow]);
        col++;
        col %= bufferCols;
      }
      row++;
      row %= bufferRows;
    }
  }
  /**
   * Scrolls up by distance pixels, drawing one new top row each time a tile boundary is crossed,
   * and stops at row 0.
   */
  final void scrollVertically(int distance) {
    offsetY -= distance;
    while (offsetY < 0) {
      // Crossing a tile boundary borrows one tile: offsetY 3 scrolled by 5 becomes 14, and tile
      // row tileRow-1 is drawn into ring row (tileRow-1) mod bufferRows, overwriting the row that
      // was lowest in the ring.
      offsetY += tileSize;
      if (tileRow > 0) {
        int col = tileCol % bufferCols;
        int row = (tileRow - 1) % bufferRows;
        for (int x = 0; x < bufferCols; x++) {
          drawTile(col, row, map[tileCol + x][tileRow - 1]);
          col++;
          col %= bufferCols;
        }
        tileRow--;
      } else
        offsetY = 0;
    }
  }
  int bufferCols;
  int bufferRows;
  byte[] readBuffer;
  int bufferWidth;
  int bufferHeight;
  int viewWidth;
  int viewHeight;
  Image buffer;
  Image[] tiles;
  Graphics bufferGraphics;
  int tileSize;
  int tileSetColumns;
  InputStream stream;
  private int tileSetIndex;
  public int levelIndex;
  public int entityCount;
  int mapWidth;
  int mapHeight;
  public short[][] map;
  public short[] entities = new short[600];
  int offsetX;
  int offsetY;
  int tileCol;
  int tileRow;
  int mapCol;
  int mapRow;
  private static final boolean persistentTiles[] = {
                       false, false, false, false, false, false, false
               };

}
