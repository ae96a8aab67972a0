/*
 * Tests several small classes separately. They cover HitBoxes capacity, point overlap against
 * offset boxes and flag bits, and how MapEntry.setup splits its values between two source tables
 * by table id. They also cover WrappedException message joining with printStackTrace output on
 * System.out, and MessageQueue's oldest-first order.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** HitBoxes, MapEntry part sizes, WrappedException through Logger, MessageQueue. */
public class SmallPartsTest {
    @Test
    public void hitBoxesKeepSixBoxesTestPointsAgainstTheShiftedBoxesAndClearOnlyGivenFlags() {
        HitBoxes h = new HitBoxes(-1, 0, 0, 10, 10);
        for (int i = 1; i < 8; i++) {
            h.addEntry(100 * i, 0, 10, 10);
        }
        // Seven adds still leave six boxes; 505 hits while 605 misses, so the box added at x 600
        // is not among those kept.
        assertEquals(6, h.count);
        assertEquals(6, h.entries.length);
        assertTrue(h.overlaps(505, 5, 0, 0));
        assertFalse(h.overlaps(605, 5, 0, 0));
        // The last two arguments act as an offset of (20,20): point (25,25) lands in the 10x10 box
        // at the origin, while (5,5) does not.
        assertTrue(h.overlaps(25, 25, 20, 20));
        assertFalse(h.overlaps(5, 5, 20, 20));
        h.addFlags(1 | 4);
        h.removeFlags(1);
        assertFalse(h.hasFlag(1));
        assertTrue(h.hasFlag(4));
        h.reset();
        // After reset no box is left, so even the origin misses.
        assertFalse(h.overlaps(0, 0, 0, 0));
    }

    @Test
    public void mapEntrySecondPartStartsAfterTheFirstPartOfItsTable() {
        int[] first = new int[40];
        int[] second = new int[10];
        for (int i = 0; i < 40; i++) first[i] = i;
        for (int i = 0; i < 10; i++) second[i] = 100 + i;
        // Each row is {table id, length taken from first, length taken from second}. For example,
        // table 10 takes 17 values from first and 7 from second, 24 in all. Table 9 takes 9 and 0,
        // so its second-part checks are skipped.
        int[][] sizes = {{0, 35, 4}, {2, 27, 4}, {9, 9, 0}, {10, 17, 7}, {12, 34, 8}, {14, 19, 3}, {17, 6, 1}, {6, 0, 0}};
        for (int[] s : sizes) {
            MapEntry e = new MapEntry();
            e.setup(s[0], 7, first, second, -1);
            assertEquals("table " + s[0], s[1] + s[2], e.values.length);
            if (s[2] > 0) {
                // The second part always starts at second[0] (100), and attr(s1-1) equals s1-1,
                // which shows that the first part is copied from first[0] on.
                assertEquals(100, e.ref(0));
                assertEquals(s[1] - 1, e.attr(s[1] - 1));
            }
        }
        MapEntry loaded = new MapEntry();
        loaded.setup(13, 1301, null, null, -1);
        // With null tables, entry 1301 of table 13 still answers attr 23 with 0 and matches its
        // own id as a tag.
        assertEquals(0, loaded.attr(23));
        assertTrue(loaded.hasAnyTag(new int[] {5, 1301}));
        assertFalse(loaded.hasTag(1302));
    }

    @Test
    public void wrappedExceptionJoinsItsPartsAndLogsItsCauseAsAWarning() {
        WrappedException plain = new WrappedException("bad", null, null);
        // With no cause, the message is the text plus a trailing space.
        assertEquals("bad ", plain.getMessage());
        WrappedException w = new WrappedException("read failed", null, new RuntimeException("X"));
        assertEquals("read failed caused by: java.lang.RuntimeException: X", w.getMessage());
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // printStackTrace writes its "WARN: " line to System.out. System.err is swallowed
        // meanwhile, and both streams are restored in finally for later tests.
        System.setOut(new PrintStream(seen, true));
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            w.printStackTrace();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(seen.toString(), seen.toString().startsWith("WARN: " + w.getMessage() + "; nested exception is:"));
    }

    @Test
    public void messageQueueHandsItemsOutOldestFirst() {
        MessageQueue q = new MessageQueue();
        q.add("a");
        q.add("b");
        assertEquals("a", q.poll());
        assertEquals(1, q.size());
        assertEquals("b", q.poll());
        // poll on an empty queue returns null instead of throwing.
        assertNull(q.poll());
    }
}
