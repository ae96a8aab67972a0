/**
 * One package of events for the tracking server. attempts counts the events in the package, not
 * the tries to send it.
 */
public final class PendingMessage {
    public int packageId;
    public boolean sent;
    public boolean stored;
    public int attempts;
    public int length;
    public String payload = "";
}
