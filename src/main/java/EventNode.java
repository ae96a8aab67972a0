/*
 * A tree node with a name, string attributes held in a Hashtable and child nodes held in a Vector.
 * Callers fill it with setAttribute and addChild and read it back with getAttribute and
 * attributeNames.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EventNode
{
  public String name = null;
  public Vector children = null;
  public Hashtable attributes = null;

  public EventNode(int size) {
    children = new Vector();
    attributes = new Hashtable();
  }

  /**
   * Copies the keys into a new array in the Hashtable's enumeration order, which is not insertion
   * order; with no attributes the array is empty.
   */
  public final String[] attributeNames() {
    String[] names = new String[attributes.size()];
    Enumeration keys = attributes.keys();
    int i = 0;
    while (keys.hasMoreElements()) {
      names[(i++)] = ((String)keys.nextElement());
    }

    return names;
  }

  public final void setAttribute(String key, String value) {
    attributes.put(key, value);
  }

  public final String getAttribute(String key) {
    return (String)attributes.get(key);
  }

  public final void addChild(EventNode child)
  {
    children.addElement(child);
  }
}
