/*
 * Checks ServerConfig against the tracking server. The first instance returns "0" until a
 * background fetch stores the ETS address, and the server's CONFIG line shows the decoded request
 * parameter. Later instances reuse the saved reply from the "serverconfig" record store until it
 * is three days old. age() rewrites the saved date to stand for elapsed days.
 */
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServerConfigTest {

    // Moves the saved download date back by days.
    private static void age(int days) throws Exception {
        RecordStore store = RecordStore.openRecordStore("serverconfig", false);
        for (int id = 1; id <= store.getNumRecords(); id++) {
            // Splitting on '|' and '-' turns "Date|<a>-<n>" into Date, a, n; only n is lowered,
            // giving "Date|<a>-<n-days>".
            String[] record = new String(store.getRecord(id)).split("[|-]");
            if (record[0].equals("Date")) {
                byte[] date = ("Date|" + record[1] + "-" + (Integer.parseInt(record[2]) - days)).getBytes();
                store.setRecord(id, date, 0, date.length);
            }
        }
        store.closeRecordStore();
    }

    @Test
    public void requestIsSixBitEncodedAndTheReplyIsKeptForTwoDays() throws Exception {
        MidpTestSupport.clearRecordStores();
        String address = MidpTestSupport.standIn() + "/ets";
        int mark = MidpTestSupport.serverLineCount();
        // The '-', '_' and '~' characters put punctuation through the 6-bit encoding and the
        // server's decode6Bit.
        String ggi = "Gg-42_z9", version = "2.0.4~";
        ServerConfig config = new ServerConfig(ggi, version);
        assertEquals("0", config.getEtsApi());
        MidpTestSupport.waitFor(config::hasEtsApi);
        assertEquals(address, config.getEtsApi());
        MidpTestSupport.waitFor(() -> !MidpTestSupport.serverLines(mark).isEmpty());
        // The decoded parameter carries the f, i and v fields separated by '|', with the given
        // values passed through unchanged.
        assertEquals(Arrays.asList("CONFIG f|1|i|" + ggi + "|v|" + version + "|"), MidpTestSupport.serverLines(mark));

        assertEquals(address, new ServerConfig(ggi, version).getEtsApi());
        // Two days old still reuses the reply; one more day makes the next instance return "0" and
        // fetch again, which is the second server line.
        age(2);
        assertEquals(address, new ServerConfig(ggi, version).getEtsApi());
        age(1);
        assertEquals("0", new ServerConfig(ggi, version).getEtsApi());
        MidpTestSupport.waitFor(() -> MidpTestSupport.serverLines(mark).size() == 2);
    }
}
