/**
 * Checked exception for JSON failures; neither constructor keeps a cause object.
 */
public final class JsonException extends Exception {

    public JsonException(String message) {
        super(message);
    }

    // CLDC's Throwable keeps no cause, so only its description is carried.
    public JsonException(Throwable cause) {
        super(cause.toString());
    }
}
