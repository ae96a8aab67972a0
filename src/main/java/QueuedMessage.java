/**
 * Mutable record of message fields whose toString returns only the label, which may be null.
 */
public final class QueuedMessage {
    public int row;
    public int column;
    public String label;
    public int type;
    public int eventId;
    public String payload;

    public final String toString() {
        return label;
    }
}
