/**
 * Byte helpers for the tracking record stores (big-endian ints, one byte per char) and the
 * tracker's log.
 */
public final class TrackerUtil {

    private TrackerUtil() {
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * Returns a new array holding a's bytes followed by b's; neither input array is changed.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static int readInt(byte[] buffer, int offset) {
        // The top byte is left unmasked so its sign carries into the result; bytes FF FF FF FE
        // read back as -2.
        return (buffer[offset] << 24) | ((buffer[offset + 1] & 255) << 16) | ((buffer[offset + 2] & 255) << 8) | (buffer[offset + 3] & 255);
    }

    public static void writeInt(int value, byte[] buffer, int offset) {
        // Writes big-endian, highest byte at offset; each cast keeps only the low eight bits of
        // its shift.
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static String readString(byte[] buffer, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Masking with 255 maps byte -1 to char 255 rather than a negative value.
            chars[i] = (char) (buffer[offset + i] & 255);
        }
        return new String(chars);
    }

    public static String readStringFrom(byte[] buffer, int offset) {
        // Reads every byte from offset to the buffer's end.
        return readString(buffer, offset, buffer.length - offset);
    }

    public static byte[] toBytes(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Keeps only each char's low eight bits, undoing readString's mapping.
            bytes[i] = (byte) s.charAt(i);
        }
        return bytes;
    }
}
