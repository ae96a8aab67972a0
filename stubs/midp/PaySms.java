/** Stand-in for the SMS billing service. */
// The real service sent a premium SMS and waited for the operator's answer. This stand-in sends
// nothing: it opens an offline pending connection, schedules ConnectionTimeoutTask on it and
// answers unpaid. Only a test may set paidForTest.
import java.util.Timer;

import javax.microedition.io.Connection;

final class PaySms {
    static final int TIMEOUT = 10000;
    static boolean finished;
    static boolean timedOut;
    static Object connection;
    static boolean paidForTest;
    private static Timer timer;

    /** Returns true only when paid; the stand-in never is, unless a test set paidForTest. */
    static boolean buy(String item, int price) {
        finished = false;
        timedOut = false;
        Pending c = new Pending();
        connection = c;
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new ConnectionTimeoutTask(), TIMEOUT);
        if (paidForTest) {
            finished = true;
            c.close();
            return true;
        }
        return false;
    }

    /** The pending SMS connection; nothing is sent, close() only marks it closed. */
    static final class Pending implements Connection {
        boolean closed;

        public void close() {
            closed = true;
        }
    }
}
