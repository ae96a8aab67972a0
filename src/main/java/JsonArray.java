/*
 * Holds values in a Vector and writes them out as a JSON array; each element is converted by
 * JsonObject.toJsonValue and the elements are joined with commas.
 */
import java.util.Vector;

public final class JsonArray
{
  private Vector elements = new Vector();

  private String join(String separator)
    throws JsonException
  {
    int count = size();
    StringBuffer buffer = new StringBuffer();

    for (int i = 0; i < count; i++) {
      if (i > 0) {
        buffer.append(separator);
      }

      buffer.append(JsonObject.toJsonValue(elements.elementAt(i)));
    }

    return buffer.toString();
  }

  private int size() {
    return elements.size();
  }

  public final String toString() {
    try {
      return '[' + join(",") + ']';
    } catch (Exception e) {
    }
    // A conversion error makes toString return null instead of throwing.
    return null;
  }
}
