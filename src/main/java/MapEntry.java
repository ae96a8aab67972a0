/**
 * Holds a record with a table kind, an id and one int array split into two parts whose sizes
 * depend only on table. setup looks up both sizes, allocates values to their sum and copies that
 * many ints from first and then second; a null source leaves zeros. attr indexes the first part,
 * and ref indexes the second part after adding the first size. Example: table 10 gives sizes 17
 * and 7, a 24-int array, and ref(2) reads values[19]. Table 17 falls out of both switches to sizes
 * 6 and 1, and unlisted tables give 0 and 0. hasTag and hasAnyTag compare id, and isValid accepts
 * values of zero or more.
 */
final class MapEntry
{
  int table;
  int id;
  int[] values;

  public MapEntry()
  {
    setup(-1, -1, null, null, -1);
  }

  public final void setup(int index, int code, int[] first, int[] second, int extra) {
    this.table = index;
    this.id = code;

    int firstSize = sizeOfFirst();
    int secondSize = sizeOfSecond();

    allocate(firstSize, secondSize);
    copyValues(first, 0, firstSize);
    copyValues(second, firstSize, secondSize);
  }

  private void allocate(int firstSize, int secondSize) {
    values = new int[firstSize + secondSize];
  }

  private int sizeOfFirst() {
    return firstSizeFor(table);
  }

  private static int firstSizeFor(int index) {
    switch (index) {
    case 0:
      return 35;
    case 1:
      return 34;
    case 2:
      return 27;
    case 3:
      return 23;
    case 4:
      return 27;
    case 5:
      return 23;
    case 6:
    case 7:
    default:
      return 0;
    case 8:
      return 23;
    case 9:
      return 9;
    case 10:
      return 17;
    case 11:
      return 9;
    case 12:
      return 34;
    case 13:
      return 24;
    case 14:
      return 19;
    case 15:
      return 35;
    case 16:
      return 27;
    case 17:
    }
    return 6;
  }

  private int sizeOfSecond()
  {
    return secondSizeFor(table);
  }

  private static int secondSizeFor(int index)
  {
    switch (index) {
    case 0:
      return 4;
    case 1:
      return 4;
    case 2:
      return 4;
    case 3:
      return 4;
    case 4:
      return 4;
    case 5:
      return 4;
    case 6:
    case 7:
    case 9:
    default:
      return 0;
    case 8:
      return 4;
    case 10:
      return 7;
    case 11:
      return 1;
    case 12:
      return 8;
    case 13:
      return 4;
    case 14:
      return 3;
    case 15:
      return 4;
    case 16:
      return 4;
    case 17:
    }
    return 1;
  }

  private void copyValues(int[] source, int offset, int count)
  {
    if (source != null)
      for (int i = 0; i < count; i++)
        values[(offset + i)] = source[i];
  }

  public final int attr(int i)
  {
    return values[i];
  }

  public final int ref(int i)
  {
    return values[(sizeOfFirst() + i)];
  }

  public static boolean isValid(int value)
  {
    if (value > -1) {
      return true;
    }

    return false;
  }

  public final boolean hasTag(int value)
  {
    if (id == value) {
      return true;
    }

    return false;
  }

  public final boolean hasAnyTag(int[] codes)
  {
    for (int i = 0; i < codes.length; i++) {
      if (hasTag(codes[i])) {
        return true;
      }
    }

    return false;
  }
}
