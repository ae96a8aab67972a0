/*
 * Holds key/value pairs in a Hashtable and writes them out as JSON text. put stores a value, and a
 * null value removes the key. toString walks the keys in Hashtable order and renders each value
 * through toJsonValue, which chooses a form by type: JsonConvertible supplies its own text, the
 * four integer types go through formatNumber, and booleans and nested objects and arrays use their
 * own toString.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class JsonObject
{
  private Hashtable map = new Hashtable();

  static {
    new Boolean(true);
    new Boolean(false);
  }
  
  private Enumeration keys() {
    return map.keys();
  }
  
  // Strips trailing zeros (and a trailing dot) from plain decimal numbers.
  private static String trimNumber(String value) {
    // Only values with a dot after the first character and no exponent are trimmed. Example:
    // "2.500" becomes "2.5", "3.0" becomes "3", and "100" has no dot so it stays as it is.
    if ((value.indexOf('.') > 0) && (value.indexOf('e') < 0) && (value.indexOf('E') < 0)) {
      while (value.endsWith("0")) {
        value = value.substring(0, value.length() - 1);
      }
      
      if (value.endsWith(".")) {
        value = value.substring(0, value.length() - 1);
      }
    }
    
    return value;
  }
  
  private static String formatNumber(Object value) throws JsonException {
    if (value == null) {
      throw new JsonException("Null pointer");
    }
    
    return trimNumber(value.toString());
  }
  
  public final JsonObject putInt(String key, int value) throws JsonException {
    put(key, new Integer(value));
    return this;
  }
  
  public final JsonObject put(String key, Object value) throws JsonException {
    if (key == null) {
      throw new JsonException("Null key.");
    }
    
    if (value != null) {
      map.put(key, value);
    } else {
      remove(key);
    }
    
    return this;
  }
  
  private static String quote(String text) {
    char current = '\000';
    // Null and empty input both give the empty JSON string.
    if ((text == null) || (text.length() == 0)) {
      return "\"\"";
    }

    int length = text.length();
    StringBuffer buffer = new StringBuffer(length + 4);
    buffer.append('"');
    for (int i = 0; i < length; i++) {
      char previous = current;
      switch (current = text.charAt(i)) {
      case '\\':
      case '"':
        buffer.append('\\');
        buffer.append(current);
        break;
      case '/':
        // escape "</" so the output can be embedded in HTML
        if (previous == '<') {
          buffer.append('\\');
        }
        buffer.append(current);
        break;

      case '\b':
        buffer.append("\\b");
        break;
      case '\t':
        buffer.append("\\t");
        break;
      case '\n':
        buffer.append("\\n");
        break;
      case '\f':
        buffer.append("\\f");
        break;
      case '\r':
        buffer.append("\\r");
        break;
      default:
        if (current < ' ') {
          String hex = "000" + Integer.toHexString(current);

          buffer.append("\\u" + hex.substring(hex.length() - 4));
        } else {
          buffer.append(current);
        }
      }
    }
    buffer.append('"');
    return buffer.toString();
  }
  
  private Object remove(String key) {
    return map.remove(key);
  }
  
  public final String toString() {
    try {
      Enumeration enumeration = keys();
      StringBuffer buffer = new StringBuffer("{");
      while (enumeration.hasMoreElements()) {
        // A buffer longer than the opening brace means a pair has already been written.
        if (buffer.length() > 1) {
          buffer.append(',');
        }
        Object key = enumeration.nextElement();
        buffer.append(quote(key.toString()));
        buffer.append(':');
        buffer.append(toJsonValue(map.get(key)));
      }
      buffer.append('}');
      return buffer.toString();
    } catch (Exception e) {}
    // An exception from any value makes the whole object render as null.
    return null;
  }
  
  static String toJsonValue(Object value)
    throws JsonException
  {
    // The equals(null) test also prints as null any object that reports itself equal to null.
    if ((value == null) || (value.equals(null))) {
      return "null";
    }
    
    if ((value instanceof JsonConvertible)) {
      String json;
      try {
        json = ((JsonConvertible)value).toJsonString();
      }
      catch (Exception e) {
        throw new JsonException(e);
      }

      if ((json instanceof String)) {
        return json;
      }

      throw new JsonException("Bad value from toJSONString: " + json);
    }

    if (((value instanceof Byte)) || ((value instanceof Short)) || ((value instanceof Integer)) || ((value instanceof Long)))
    {
      return formatNumber(value);
    }

    if (((value instanceof Boolean)) || ((value instanceof JsonObject)) || ((value instanceof JsonArray)))
    {
      return value.toString();
    }

    // Any type not matched above is written as the quoted form of its toString.
    return quote(value.toString());
  }
}
