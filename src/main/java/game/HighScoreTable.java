/*
 * Keeps a fixed high-score table in memory and stores it as one record of a device record store.
 * The constructor fills defaults and calls load(), which writes those defaults through save() when
 * the store is empty and then reads record 1 back. The score array starts with offset raw slots,
 * reached by setScore and getRawScore, followed by displayCount ranked slots; getScore reads the
 * ranked slots and getName reads the matching names.
 */
package game;

import javax.microedition.rms.RecordStore;

public final class HighScoreTable {
  public int displayCount = 7;
  private int    offset      = 5;
  public String names[];
  public int scores[];
  private int    nameOffset  = 0;
  private int    totalSlots;
  private int    nameSlots;
  public HighScoreTable() {
  // With offset 5 and displayCount 7 this gives 12 score slots but only 7 names, so names line up
  // with the ranked slots, not the raw ones.
  totalSlots = offset     + displayCount;
  nameSlots  = nameOffset + displayCount;
  names  = new String[nameSlots];
  scores = new int[totalSlots];
  for(int x = 0; x < nameSlots; x++)
    names[x]  = "AAA";
  for(int x = 0; x < totalSlots; x++)
    scores[x] = 0;
  load();
  }
  /**
   * Runs only when canInsert() reports true: the new entry overwrites the lowest ranked slot and
   * is bubbled upward, with its name swapped in step, until the next slot is not smaller, which
   * keeps ranked slots ascending.
   */
  final void insertScore(int score, String name) {
  if(canInsert()) {
    scores[offset]     = score;
    names[nameOffset]  = name;
    int cname          = nameOffset;
    boolean done       = false;
    int swap;
    String swapn;
    for(int x = offset; x < (totalSlots-1) && done == false; x++, cname++) {
      if(scores[x+1] < scores[x]) {
        swap       = scores[x];
        scores[x]  = scores[x+1];
        scores[x+1]=  swap;
        swapn        = names[cname];
        names[cname] = names[cname+1];
        names[cname+1] = swapn;
        }
      else {
        done = true;
        }
      }
    }
  }
  static boolean canInsert() {
  return false;
  }
  public final String getName(int index) {
  return names[nameOffset+index];
  }
  public final int    getScore(int index) {
  return scores[offset+index];
  }
  /**
   * Only raw slots below offset can be written; any larger index leaves the table unchanged.
   */
  public final void   setScore(int index, int score) {
  if(index < offset)
    scores[index] = score;
  }
  private void load() {
          try
          {
            RecordStore recstore = RecordStore.openRecordStore("GhostForceR",
                                                         true);
            // An empty store gets the default table written first, so record 1 exists before it is
            // read.
            if(recstore.getNumRecords() <= 0)
              save();
            byte recdata[] = recstore.getRecord(1);
            int index      = 2;
            // Counts are two base-128 digits, high digit first, matching save(). A stored count
            // larger than the arrays throws inside the try, leaving earlier slots already
            // overwritten.
            totalSlots     = recdata[0] * 128 + recdata[1];
            for(int x = 0; x < totalSlots; x++)
            {
              // Each score is a sign byte followed by three 7-bit digits; bytes 0, 7, 104 give
              // 7*128+104 = 1000.
              scores[x] = recdata[index+1]  * 16384 +
                          recdata[index+2]  * 128   +
                          recdata[index+3];
              if(recdata[index] == 1)
                scores[x] = -scores[x];
              index += 4;
            }
            nameSlots = recdata[index] * 128 + recdata[index+1];
            index    += 2;
            for(int x = 0; x < nameSlots; x++) {
              // Each name is a two-digit base-128 length followed by its bytes, decoded with the
              // platform default encoding.
              int sl = recdata[index] * 128 + recdata[index+1];
              index += 2;
              byte bn[] = new byte[sl];
              for(int y = 0; y < sl; y++)
                bn[y] = recdata[index++];
              names[x] = new String(bn);
            }
            recstore.closeRecordStore();
          }
          catch(Exception e)
          {
            System.out.println("In loadInfo(recstore): Exception caught:" + e);
          }
  }
  final int getRawScore(int index) {
  return scores[index];
  }
  public final void save() {
            try
            {
            RecordStore recstore = RecordStore.openRecordStore("GhostForceR",
                                                         true);
            // A 1-byte placeholder is added so that setRecord(1, ...) below has a record to
            // replace in a new store.
            if(recstore.getNumRecords() <= 0)
              recstore.addRecord(new byte[1], 0, 1);
            int recsize = 0;
            for(int x = 0; x < nameSlots; x++)
              recsize+= (names[x].length()+2);
            byte recdata[] = new byte[2+(totalSlots*4) + 2 + recsize];

            int index      = 0;
            recdata[index++] = (byte)(totalSlots/128);
            recdata[index++] = (byte)(totalSlots%128);
            int ll = 0;
            for(int x = 0; x < totalSlots; x++) {
              ll = scores[x];
              if(ll < 0) {
                 recdata[index++] = 1;
                 ll = -ll;
                 }
              else
                 recdata[index++] = 0;
              // 7-bit digits keep every byte non-negative: 1000 becomes 0, 7, 104. Magnitudes must
              // stay below 2^21 for the top digit to round-trip.
              recdata[index++] = (byte)(ll / 16384);
              recdata[index++] = (byte)((ll & 0x3FFF) >> 7);
              recdata[index++] = (byte)(ll & 0x7F);
            }
            recdata[index++] = (byte)(nameSlots / 128);
            recdata[index++] = (byte)(nameSlots % 128);
            for(int x = 0; x < nameSlots; x++) {
              byte bn[] = names[x].getBytes();
              int le = bn.length;
              recdata[index++] = (byte)(le / 128);
              recdata[index++] = (byte)(le % 128);
              for(int y = 0; y < le; y++) {
                 recdata[index++] = bn[y];
                 }
              }
            recstore.setRecord(1, recdata, 0, recdata.length);
            recstore.closeRecordStore();
            }
            catch(Exception e)
            {
              System.out.println("In saveInfo(recstore): Exception caught:" + e);
            }
  }
}
