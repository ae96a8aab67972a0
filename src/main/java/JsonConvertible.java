/**
 * Renders an object as JSON text; implementations may throw any exception.
 */
public interface JsonConvertible {
    String toJsonString() throws Exception;
}
