/**
 * Constants taken from GameEngine: three byte type codes, each given three more aliases, and six
 * sizes that grow in steps of GameEngine.scale. Example: with scale 2 the sizes are 9, 25, 41, 43,
 * 59 and 75.
 */
interface Metrics
{
  static final byte typeA = (byte)GameEngine.typeA;
  static final byte typeB = (byte)GameEngine.typeB;
  static final byte typeC = (byte)GameEngine.typeC;
  static final byte mirrorA = typeA;
  static final byte mirrorB = typeB;
  static final byte mirrorC = typeC;
  static final byte shadowA = typeA;
  static final byte shadowB = typeB;
  static final byte shadowC = typeC;
  static final byte copyA = typeA;
  static final byte copyB = typeB;
  static final byte copyC = typeC;
  static final int sizeA = 1 + 4 * GameEngine.scale;
  static final int sizeB = sizeA + 8 * GameEngine.scale;
  static final int sizeC = sizeB + 8 * GameEngine.scale;
  static final int sizeD = sizeC + GameEngine.scale;
  static final int sizeE = sizeD + 8 * GameEngine.scale;
  static final int sizeF = sizeE + 8 * GameEngine.scale;
}
