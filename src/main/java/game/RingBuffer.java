/*
 * Stores int pairs in two parallel 28-slot circular arrays, plus a depth counter kept between 1
 * and 7.
 */
package game;

public final class RingBuffer {
  public RingBuffer() {
  head         = 0;
  firstValues  = new int[SIZE];
  secondValues = new int[SIZE];
  reset();
  }
  public int         firstValues[];
  public int         secondValues[];
  private static final int    SIZE      = 28;
  public int         head;
  public int      depth;
  public final void      incrementDepth() {
  if(++depth > 7) depth--;
  }
  public final void      push(int firstValue, int secondValue) {
  // head moves backward with wraparound (0 becomes 27), so the newest pair sits at head and older
  // pairs follow at increasing indices modulo 28.
  if(--head < 0) head += SIZE;
  firstValues[head] = firstValue;
  secondValues[head] = secondValue;
  }
  public final void      decrementDepth() {
  if(--depth < 1) depth = 1;
  }
  private void reset() {
  depth  = 1;
  head = 0;
  for(int i=0; i<SIZE; i++) {
    firstValues[i] = 0;
    secondValues[i] = 0;
    }
  }
  public final void      fill(int firstValue, int secondValue) {
        for(int i = 0;i < SIZE;i++)
        {
        this.firstValues[i] = firstValue;
        this.secondValues[i] = secondValue;
        }
  }
}
