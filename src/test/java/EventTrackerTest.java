import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EventTrackerTest {
    /**
     * Log line count taken before the test; lines() reads only from here on.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        MidpTestSupport.clearRecordStores();
        MidpTestSupport.standIn();
        MidpTestSupport.refuseEvents(0);
        mark = MidpTestSupport.serverLineCount();
    }

    private static EventTracker tracker() {
        // Version "1.0" and id "4242" come back in the body as "ver" and "ggid".
        return new EventTracker(MidpTestSupport.init(), "1.0", "4242");
    }

    // Stand-in lines of this test that start with kind (EVENTS, REFUSED, ...).
    private List<String> lines(String kind) {
        List<String> found = new ArrayList<>();
        for (String line : MidpTestSupport.serverLines(mark)) {
            // Only lines that start with the kind followed by a space are kept, so a kind name
            // that is the prefix of another does not match it.
            if (line.startsWith(kind + " ")) {
                found.add(line);
            }
        }
        return found;
    }

    // Each update stands for 100 s of play, so waits of the tracker run out at once.
    private static void run(EventTracker tracker, Callable<Boolean> done) throws Exception {
        MidpTestSupport.waitFor(done, () -> tracker.update(100000));
    }

    private static boolean stored(String text) throws Exception {
        // Each record store is opened without creating it, and its records are read by id from 1
        // to getNumRecords, so this expects ids to run without gaps.
        String[] names = RecordStore.listRecordStores();
        // RMS returns null when no store exists, which is read here as no stores.
        for (String name : names == null ? new String[0] : names) {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                for (int id = 1; id <= store.getNumRecords(); id++) {
                    byte[] record = store.getRecord(id);
                    // Records are read as a string from offset 0; any store that holds the text
                    // counts.
                    if (record != null && TrackerUtil.readStringFrom(record, 0).contains(text)) {
                        return true;
                    }
                }
            } finally {
                // The store is closed even after an early return, so later opens by the tracker
                // are not left with an extra open reference.
                store.closeRecordStore();
            }
        }
        return false;
    }

    @Test
    public void trackedEventsReachTheServerWithTheirParameterNamesAndValues() throws Exception {
        EventTracker tracker = tracker();
        // The value arguments become named parameters in order: currency, then xp, then item for
        // the third value, as the checks below show.
        tracker.trackEvent(621, 0, "-1", "0");
        tracker.trackEvent(631, 0, "-25", "3", "1298");
        tracker.trackEvent(622, 0, "0", "\u00e9t\u00e9");                   // a value of two-byte characters
        run(tracker, () -> lines("EVENTS").size() == 1);
        String sent = lines("EVENTS").get(0);
        for (String part : new String[] {"\"events\":[{", "\"ggid\":\"4242\"", "\"type\":621", "\"currency\":\"-1\"", "\"xp\":\"0\"",
                "\"type\":631", "\"currency\":\"-25\"", "\"xp\":\"3\"", "\"item\":\"1298\"", "\"ver\":\"1.0\"",
                "\"xp\":\"" + new String("\u00e9t\u00e9".getBytes(), ISO_8859_1) + "\""}) {   // its bytes, as the stand-in reads them
            assertTrue(part + " in " + sent, sent.contains(part));
        }
        // The body must end with the closing of the events array and of the object.
        assertTrue("whole body: " + sent, sent.endsWith("}]}"));
    }

    @Test
    public void batchableEventGoesOutOnceItsBatchIsFull() throws Exception {
        // Without any tracking store the first reload after a save flushes the open batches, as a
        // new session would; an earlier session's stores avoid that here.
        tracker().onExit();
        EventTracker tracker = tracker();
        // Nine 617 events stay one short of a full batch.
        for (int i = 0; i < 9; i++) {
            tracker.trackEvent(617, 0, "0", "12");
        }
        // The 622 event goes out alone while the 617 batch stays open.
        tracker.trackEvent(622, 0, "0", "0");
        run(tracker, () -> lines("EVENTS").size() == 1);
        // None of the nine batched events may have left with it.
        assertFalse(lines("EVENTS").get(0).contains("\"type\":617"));
        // The tenth 617 fills the batch, which goes out as a single event with count 10 and the
        // shared xp of 12.
        tracker.trackEvent(617, 0, "0", "12");
        run(tracker, () -> lines("EVENTS").size() == 2);
        String batch = lines("EVENTS").get(1);
        assertTrue(batch, batch.contains("\"type\":617") && batch.contains("\"count\":\"10\"") && batch.contains("\"xp\":\"12\""));
    }

    @Test
    public void refusedEventsWaitInRmsAndTheNextTrackerSendsThem() throws Exception {
        MidpTestSupport.refuseEvents(503);
        EventTracker first = tracker();
        first.trackEvent(622, 0, "0", "5");
        // The refused message has to end up in RMS.
        run(first, () -> stored("\"type\":622"));
        MidpTestSupport.waitFor(() -> lines("REFUSED").size() >= 3);
        // Exactly three refusals are expected, so the tracker gives up sending after its third
        // attempt and keeps the message stored.
        assertEquals(3, lines("REFUSED").size());
        MidpTestSupport.refuseEvents(0);
        EventTracker next = tracker();
        run(next, () -> lines("EVENTS").size() == 1);
        // The check includes the comma so that type 6220 or similar would not match.
        assertTrue(lines("EVENTS").get(0).contains("\"type\":622,"));
    }

    @Test
    public void conflictDropsTheRefusedMessageWhetherPriorityOrNot() throws Exception {
        MidpTestSupport.refuseEvents(409);
        EventTracker tracker = tracker();
        tracker.trackEvent(622, 0, "0", "7");
        tracker.trackEvent(621, EventTracker.EVT_PRIORITY, "-1", "7");
        // The text "type":62 covers both 621 and 622, so the wait ends only when six refusals are
        // logged and neither message is left in RMS.
        run(tracker, () -> lines("REFUSED").size() == 6 && !stored("\"type\":62"));
        List<String> refused = lines("REFUSED");
        for (int i = 0; i < 6; i++) {
            // The first three refusals are for the priority event 621, even though it was tracked
            // second, and the last three are for 622.
            assertTrue(refused.get(i), refused.get(i).contains(i < 3 ? "\"type\":621" : "\"type\":622"));
        }
    }

    private static byte[] record(int packageId, String payload) {
        // The head is 13 bytes: the package id at offset 0, the value 1 at offset 5 and the
        // payload length at offset 9, with byte 4 left at zero; the payload is ASCII, so its char
        // count equals its byte count.
        byte[] head = new byte[13];
        TrackerUtil.writeInt(packageId, head, 0);
        TrackerUtil.writeInt(1, head, 5);
        TrackerUtil.writeInt(payload.length(), head, 9);
        return TrackerUtil.concat(head, TrackerUtil.toBytes(payload));
    }

    @Test
    public void savingCopiesTheRecordsItDidNotLoadUnchanged() throws Exception {
        // Store 1 gets an id record of two -1 ints as record 1, before any message records.
        RecordStore old = RecordStore.openRecordStore("tracking_data1", true);
        byte[] ids = new byte[8];
        TrackerUtil.writeInt(-1, ids, 0);
        TrackerUtil.writeInt(-1, ids, 4);
        old.addRecord(ids, 0, 8);
        List<byte[]> records = new ArrayList<>();
        // Long and short records alternate, past the 49 messages a tracker loads.
        for (int id = 2; id <= 60; id++) {
            // Even ids carry 300 padding characters and odd ids carry none, so sizes alternate
            // across the 59 message records with ids 2 to 60.
            records.add(record(id, "{\"n\":" + id + (id % 2 == 0 ? ",\"pad\":\"" + new String(new char[300]).replace((char) 0, 'x') + "\"}" : "}")));
            old.addRecord(records.get(id - 2), 0, records.get(id - 2).length);
        }
        old.closeRecordStore();
        // onExit of a new tracker saves into tracking_data2.
        tracker().onExit();
        RecordStore saved = RecordStore.openRecordStore("tracking_data2", false);
        // The save holds 60 records: the id record plus all 59 messages, including those past the
        // 49 that a tracker loads.
        assertEquals(60, saved.getNumRecords());
        for (int id = 2; id <= 60; id++) {
            // Every message record must come back byte for byte.
            assertArrayEquals("record " + id, records.get(id - 2), saved.getRecord(id));
        }
        saved.closeRecordStore();
    }
}
