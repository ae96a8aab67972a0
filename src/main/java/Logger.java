/**
 * Static warning logger: warn adds the prefix "WARN: " and hands the message to each listener in a
 * fixed array, whose one entry prints to standard output.
 */
public final class Logger
{
  private static Listener[] listeners = { new Listener() {
    public final void warn(String message) {
      System.out.println(message);
    }
  } };

  private Logger() {
  }

  public static void warn(String message) {
    if (listeners != null)
      for (int i = 0; i < listeners.length; i++)
        listeners[i].warn("WARN: " + message);
  }

  private static abstract interface Listener
  {
    public abstract void warn(String message);
  }
}
