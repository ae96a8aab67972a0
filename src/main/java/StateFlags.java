/**
 * Defines two int constants, OFF as 0 and ON as 1, each set through a static helper.
 */
interface StateFlags {
    public static final int OFF = beginOff();
    public static final int ON = beginOn();

    static int beginOff() {
        return 0;
    }

    static int beginOn() {
        return 1;
    }
}
