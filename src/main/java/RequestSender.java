/*
 * Sends one HTTP GET or POST at a time on a background thread and stores the reply body and status
 * in public fields. connectGet and connectPost wait while an earlier request is busy and force it
 * closed after 5000 ms. They then reset the result, join the old worker and start a new thread on
 * run. run opens the connection, writes a JSON body for POST, accepts only status 200 and reads
 * the body in 16-byte chunks. closeStreams is the shared teardown, and its cancelled flag also
 * tells run to stop.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestSender implements Runnable {

    private Thread  worker = null;
    private String   url;
    private String   body;
    private HttpConnection connection = null;
    private InputStream     input  = null;
    private OutputStream    output = null;
    public String   response;
    public int      responseCode;       // HTTP status of the last reply, 0 if none
    private boolean post   = false;     // true for POST, false for GET
    public boolean  busy   = false;     // true when doing work
    private boolean cancelled = false;  // if we've been cancelled
    public static String userAgent = null;
    /**
     * Time a connect call started waiting; the busy loop uses it to force-close a request still
     * running after 5000 ms.
     */
    private long    startTime;

    public final void run() {
        if (url == null) {
            closeStreams();
            busy = false;
            return;
        }
        // A POST without a body ends without opening a connection.
        if (this.post == true && body == null) {
            closeStreams();
            busy = false;
            return;
        }
        try {
            // closeStreams may already have set cancelled from another thread, for example through
            // the 5000 ms limit in a connect call.
            if (cancelled) {
                busy = false;
                return;
            }
            // open the connection
            connection = (HttpConnection) (Connector.open(url));
            // set method and header values
            if (post) connection.setRequestMethod("POST"); else connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection","close");
            if (userAgent != null) connection.setRequestProperty("User-Agent",userAgent);
            // if POST then write data
            if (post) {
                connection.setRequestProperty("Content-Type","application/json");
                final byte[] data = body.getBytes();
                connection.setRequestProperty("Content-Length",String.valueOf(data.length));
                output = connection.openOutputStream();
                output.write(data,0,data.length);
                output.flush();
            }
            // get response code and check if it's "OK"
            if ((responseCode = connection.getResponseCode()) != 200) {
                // Any status other than 200 records only responseCode; response stays null from
                // reset.
                closeStreams();
                busy=false;
                return;
            }
            // make sure we haven't been cancelled
            if (cancelled) {
                busy=false;
                return;
            }
            // read in the server response
            synchronized (connection) {
                // Opening the stream while holding the connection's lock keeps it from overlapping
                // closeStreams, which closes the streams under the same lock.
                input = connection.openInputStream();
            }
            Thread.yield();
            byte[] chunk = new byte[16];
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int bytesRead = 0; bytesRead != -1;) {
                // Checked before each read, so a forced close stops the loop and the partial body
                // is dropped.
                if (cancelled) {
                    busy=false;
                    return;
                }
                bytesRead = input.read(chunk, 0, chunk.length);
                if (bytesRead != -1) {
                    out.write(chunk,0,bytesRead);
                } else {
                    break;
                }
            }
            // ByteArrayOutputStream.toString decodes the bytes with the platform default encoding.
            response = out.toString();
            chunk = out.toByteArray();
        } catch (Exception ex) {
            // Errors, including those from streams closed by closeStreams, clear busy and leave
            // response unset.
            busy = false;
            ex.printStackTrace();
        } finally {
            // make sure everything is closed on exit
            closeStreams();
        }
    }

    public final void connectGet(final String baseUrl, final String path) {
        TrackerUtil.log("CONNECT TO SERVER"+baseUrl+path);
        post = false;
        startTime = System.currentTimeMillis();
        // Polls every 50 ms while busy. After 5000 ms closeStreams ends the old request, which
        // clears busy and lets the loop exit.
        while (busy) {
            try {
                if (System.currentTimeMillis() - startTime > 5000L) closeStreams();
                synchronized(this) { wait(50L); }
            } catch (Exception ex) {
            }
        }
        reset();
        url = baseUrl + path;
        // Waits for the previous worker to leave run before a new thread starts on the same
        // fields.
        if (worker != null) {
            try {
                worker.join();
            } catch (Exception ex) {
            }
        }
        // busy is set before the thread starts, so a second connect call waits for this request.
        busy = true;
        cancelled = false;
        worker = new Thread(this);
        worker.start();
    }

    public final void connectPost(final String theUrl, final String theData) {
        TrackerUtil.log("CONNECT TO SERVER"+theUrl+"\t"+theData);
        post = true;
        startTime = System.currentTimeMillis();
        System.gc();
        while (busy) {
            try {
                if (System.currentTimeMillis() - startTime > 5000L) closeStreams();
                synchronized(this) { wait(50L); }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        reset();
        url = theUrl;
        body = theData;
        if (worker != null) {
            try {
                worker.join();
            } catch (Exception ex) {
            }
        }
        busy = true;
        cancelled = false;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Closes any open request, then clears the reply fields so old data is not read as the next
     * result.
     */
    public final void reset() {
        closeStreams();
        response = null;
        responseCode = 0;
    }

    /**
     * Does its work only until a connect call clears cancelled. Setting cancelled first also makes
     * run stop at its next check. Each close sits in its own try, so one failure does not skip the
     * others.
     */
    private synchronized void closeStreams() {
        if (!cancelled) {
            cancelled = true;
            if (connection != null) {
                try { synchronized(connection) { input.close(); } } catch (Exception ex) { };
                try { synchronized(connection) { connection.close(); } } catch (Exception ex) { };
                try { synchronized(output) { output.close(); } } catch (Exception ex) { };
                output = null;
            }
            input = null;
            connection = null;
            busy = false;
            System.gc();
        }
    }
}
