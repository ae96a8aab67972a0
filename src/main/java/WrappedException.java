/**
 * Packaging an exception including cause and location of the thrown exception.
 * <p>
 * Needed for MIDP where java.lang.Throwable inexplicably has no 'cause' field.
 *
 */
public final class WrappedException
    extends Exception
{
    /**
     * Throwable that caused this exception.
     */
    protected Throwable cause;

    /**
     * WrappedException of a given cause and location.
     * 
     * @param message basic information about what happened
     * @param reader reader describing error position; may be null
     * @param cause  throwable that caused this error
     */
    public WrappedException (String message, XmlReader reader, Throwable cause) {
        // Joins the non-null parts, e.g. "read failed (position:12) caused by: X". A null part
        // adds nothing.
        super ((message == null ? "" : message + " ") +
               (reader == null ? "" : "(position:"+reader.getPosition ()+") ") +
               (cause == null ? "" : "caused by: " + cause));
        this.cause = cause;
    }

    /**
     * With a cause, logs this message and then prints the cause's trace in its place.
     */
    public final void printStackTrace () {
        if (cause == null) {
            super.printStackTrace ();
        } else {
            // Holding the System.err lock keeps the nested trace together against other output
            // locked on System.err.
            synchronized (System.err) {
                Logger.warn (super.getMessage () + "; nested exception is:");
                cause.printStackTrace ();
            }
        }
    }
}
