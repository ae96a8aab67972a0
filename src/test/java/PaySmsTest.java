/*
 * Checks PaySms together with ConnectionTimeoutTask. An unpaid purchase prompted by the game
 * leaves an open Pending connection that the task closes and marks timed out. A purchase paid
 * through paidForTest is left untouched by the task, and timedOut is still set when there is no
 * connection to close.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The billing stand-in answers unpaid; ConnectionTimeoutTask closes a pending purchase only. */
public class PaySmsTest {
    @After
    public void tearDown() {
        // paidForTest is static, so it is reset here to keep it out of later tests.
        PaySms.paidForTest = false;
    }

    @Test
    public void purchasePromptIsAnsweredUnpaidAndTheTimeoutClosesItsPendingConnection() throws Exception {
        GameFixture.start(false);
        MapEntry gem = GameEngine.getDefinition(12, 1253);
        GameEngine.promptPurchase(gem);
        assertFalse(GameEngine.purchasePaid);
        assertTrue(GameEngine.findItem(1253) < 0);
        PaySms.Pending pending = (PaySms.Pending) PaySms.connection;
        assertNotNull(pending);
        assertFalse(pending.closed);
        // Runs the task directly instead of waiting the 10000 ms TIMEOUT of the Timer that buy()
        // scheduled.
        new ConnectionTimeoutTask().run();
        assertTrue(PaySms.timedOut);
        assertTrue(pending.closed);
    }

    @Test
    public void timeoutLeavesAFinishedPurchaseAlone() {
        PaySms.paidForTest = true;
        assertTrue(PaySms.buy("1253", 30));
        PaySms.Pending done = (PaySms.Pending) PaySms.connection;
        // buy() already closed the paid connection, so the flag is cleared to prove the task does
        // not close it again.
        done.closed = false;
        new ConnectionTimeoutTask().run();
        assertFalse(PaySms.timedOut);
        assertFalse(done.closed);
    }

    @Test
    public void timeoutStillSetsTimedOutWhenClosingFails() {
        PaySms.buy("1253", 30);
        PaySms.connection = null;                         // close() throws
        new ConnectionTimeoutTask().run();
        assertTrue(PaySms.timedOut);
        assertNull(PaySms.connection);
    }
}
