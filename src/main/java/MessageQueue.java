/*
 * A first-in, first-out queue over a Vector: add appends at the end, and poll removes and returns
 * the oldest element, or null when the queue is empty.
 */
import java.util.Vector;

public final class MessageQueue {

    private Vector items = new Vector();

    final void add(final Object obj) {
        items.addElement(obj);
    }

    final Object poll() {
        if (!items.isEmpty()) {
            Object obj = items.elementAt(0);
            items.removeElementAt(0);
            return obj;
        }
        return null;
    }

    final int size() {
        return items.size();
    }
}
