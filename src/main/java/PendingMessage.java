/**
 * One package of events for the tracking server.
 */
public final class PendingMessage {
    public int packageId;
    public boolean sent;
    public boolean stored;
    public int eventCount;
    public int length;
    /**
     * Starts as an empty string, so reads before assignment never see null.
     */
    public String payload = "";
}
