/**
 * Keeps a capped list of rectangles as {x, y, width, height} rows, plus a word of bit flags. Both
 * constructors and resetTo clear the list and add one box, and reset leaves it empty. Each added
 * box reallocates entries one row longer and copies the old row references across. overlaps shifts
 * every box by the given origin and returns true at the first box for which GameEngine.pointInRect
 * reports the point. onEnter and onExit do nothing here and can be overridden.
 */
class HitBoxes
{
  int[][] entries;
  int count;
  int flags;

  public HitBoxes()
  {
    this(-1, 0, 0, 0, 0);
  }

  public HitBoxes(int id, int x, int y, int width, int height) {
    resetTo(x, y, width, height);
  }

  public final void reset() {
    clear();
  }

  public final void resetTo(int x, int y, int width, int height) {
    clear();

    addEntry(x, y, width, height);
  }

  public final void clear() {
    count = 0;
    entries = null;
  }

  public final void addFlags(int mask) {
    flags |= mask;
  }

  public final void removeFlags(int mask) {
    flags &= (mask ^ 0xFFFFFFFF);
  }

  public final boolean hasFlag(int mask)
  {
    if ((flags & mask) != 0) {
      return true;
    }

    return false;
  }

  public void onEnter()
  {
  }

  public void onExit() {
  }

  public final void addEntries(int[] box) {
    addEntry(box[0], box[1], box[2], box[3]);
  }

  // At most six boxes are kept.
  public final void addEntry(int x, int y, int width, int height)
  {
    if (count >= 6) {
      return;
    }

    storeEntry(count++, x, y, width, height);
  }

  private void storeEntry(int index, int x, int y, int width, int height) {
    int[][] grown = new int[index + 1][4];

    if (entries != null) {
      for (int i = 0; i < index; i++) {
        grown[i] = entries[i];
      }
    }

    entries = grown;
    entries[index][0] = x;
    entries[index][1] = y;
    entries[index][2] = width;
    entries[index][3] = height;
  }

  public final boolean overlaps(int x, int y, int originX, int originY) {
    for (int i = 0; i < count; i++) {
      if (GameEngine.pointInRect(x, y, entries[i][0] + originX, entries[i][1] + originY, entries[i][2], entries[i][3])) {
        return true;
      }
    }

    return false;
  }
}
