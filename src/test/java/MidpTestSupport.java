/*
 * Shared JUnit fixture kept in static fields. One MIDlet and emulator are set up lazily under the
 * class lock. One tracking-server child process has its stdout copied line by line into
 * serverLines by a daemon thread, and there are polling helpers. Tests call init() or
 * clearRecordStores() before using RecordStore, and standIn() before any HTTP so the proxy
 * properties are in place. They take serverLineCount() as a mark before an action and read
 * serverLines(mark) afterwards, and use waitFor to poll asynchronous results within 10 s.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertTrue;

/**
 * Runs MIDP code inside JUnit: init() gives MicroEmulator's MIDletBridge an emulator with an
 * in-memory RecordStore and returns a MIDlet to hand to game classes; standIn() starts
 * stubs/server/TrackingServer.java once and points http.proxyHost/http.proxyPort at it.
 */
public final class MidpTestSupport {
    private static MIDlet midlet;
    private static String standIn;
    /**
     * Guarded by its own monitor: the reader thread appends while test threads read.
     */
    private static final List<String> serverLines = new ArrayList<>();

    public static synchronized MIDlet init() {
        // The null check under the static lock sets up the emulator once per JVM; later calls
        // return the same MIDlet.
        if (midlet == null) {
            final RecordStoreManager stores = new MemoryRecordStoreManager();
            // Answers only what the tests need: resources come from the test classpath,
            // checkPermission returns 1 for every permission, and platformRequest always refuses.
            MicroEmulator emulator = new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return stores; }
                public Launcher getLauncher() { return null; }
                public String getAppProperty(String key) { return null; }
                public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
                public void notifyDestroyed(MIDletContext context) { }
                public void destroyMIDletContext(MIDletContext context) { }
                public int checkPermission(String permission) { return 1; }
                public boolean platformRequest(String url) { return false; }
            };
            stores.init(emulator);
            MIDletBridge.setMicroEmulator(emulator);
            midlet = new MIDlet() {
                protected void startApp() { }
                protected void pauseApp() { }
                protected void destroyApp(boolean unconditional) { }
            };
        }
        return midlet;
    }

    public static void clearRecordStores() {
        // init() comes first so MIDletBridge has a store manager; deleting every in-memory store
        // gives the caller an empty RecordStore.
        init();
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /** Base address of the running stand-in; every line it prints is kept for serverLines(). */
    public static synchronized String standIn() throws Exception {
        if (standIn == null) {
            int port;
            // Binding port 0 lets the OS pick a free port; the socket is closed again so the child
            // process can bind that port.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs the single-file source program with the same JRE. Merged stderr means a startup
            // error shows up as the first line in the assertion message below.
            final Process server = new ProcessBuilder(java, "stubs/server/TrackingServer.java", "" + port).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // TrackingServer prints "LISTENING ..." only after server.start(), so passing this
            // check means it already accepts connections.
            String first = out.readLine();
            assertTrue("stand-in did not start: " + first, first != null && first.startsWith("LISTENING"));
            // Keeps draining the pipe so the child never blocks on a full stdout; being a daemon,
            // it does not hold the JVM open, and it ends when the stream closes.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        synchronized (serverLines) { serverLines.add(line); }
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            // With these properties set, HttpURLConnection sends plain http requests for any host
            // through this port, and the server serves whatever path arrives.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            standIn = "http://127.0.0.1:" + port;
        }
        return standIn;
    }

    /** Lines the stand-in printed, from index from on. */
    public static List<String> serverLines(int from) {
        synchronized (serverLines) {
            // Math.min clamps the start, so a mark past the end gives an empty list (from 5 with 3
            // lines kept gives []). The copy lets callers iterate while the reader keeps
            // appending.
            return new ArrayList<>(serverLines.subList(Math.min(from, serverLines.size()), serverLines.size()));
        }
    }

    public static int serverLineCount() {
        synchronized (serverLines) { return serverLines.size(); }
    }

    /** Tells the stand-in which status answers event posts (0 = accept). */
    public static void refuseEvents(int status) throws Exception {
        // TrackingServer stores the code for later event posts; 0 makes it accept them again.
        HttpURLConnection c = (HttpURLConnection) new URL(standIn() + "/refuse?code=" + status).openConnection();
        assertTrue(c.getResponseCode() == 200);
        c.disconnect();
    }

    /** Runs step (e.g. one tracker update) every 10 ms until done, failing after 10 s. */
    public static void waitFor(Callable<Boolean> done, Runnable step) throws Exception {
        // done is checked before each step, so a condition that is already true returns without
        // stepping. Example: done becomes true after three steps, giving three step calls and
        // about 30 ms of sleep.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step.run();
        }
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        waitFor(done, () -> { });
    }
}
