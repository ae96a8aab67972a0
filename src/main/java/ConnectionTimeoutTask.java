import java.util.TimerTask;

import javax.microedition.io.Connection;

/**
 * Timer task that closes the pending PaySms connection unless the purchase has already finished.
 */
final class ConnectionTimeoutTask
extends TimerTask
{
    // closes the connection when the timeout expires
    public final void run() {
        // close it only if it hasn't been already finished
        if (!PaySms.finished) {
            try {
                // The flag is raised before close(), so it stays set even if close() throws.
                PaySms.timedOut = true;
                ((Connection) PaySms.connection).close();
            } catch (Exception ex) {
                // the message is built but not used
                new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(ex.toString());
            }
        }
    }
}
