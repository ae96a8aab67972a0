/*
 * Runs one HttpRequest object through four requests in a row against the server from
 * MidpTestSupport.standIn(): a success, a 404, a cancel while a silent local socket holds the
 * connection open, and a cancel followed at once by a new request. Each step polls busy through
 * MidpTestSupport.waitFor. Because the same object is reused, every step also checks that failed,
 * responseCode and responseText describe the latest request.
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpRequestTest {

    @Test
    public void requestRunsOnAWorkerReportsFailureAndCancels() throws Exception {
        MidpTestSupport.init();
        String base = MidpTestSupport.standIn();
        HttpRequest request = new HttpRequest();
        // TrackingServer answers this path with "OK|" and the highest package id it has received,
        // or -1 before any. Only the prefix is asserted because other tests may already have
        // posted events.
        request.request(base, "/ets/package_id");
        MidpTestSupport.waitFor(() -> !request.busy);
        assertFalse(request.failed);
        assertEquals(200, request.responseCode);
        assertTrue(request.responseText, request.responseText.startsWith("OK|"));

        // TrackingServer answers unknown paths with 404 and a body; the null responseText shows
        // that a failed request keeps no body.
        request.request(base, "/no/such/path");
        MidpTestSupport.waitFor(() -> !request.busy);
        assertTrue(request.failed);
        assertEquals(404, request.responseCode);
        assertNull(request.responseText);

        // This socket accepts the TCP connection but never writes a reply, so the request stays
        // busy. accept() returns only once the worker has connected, which puts cancel() in the
        // middle of the request.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            request.request("http://127.0.0.1:" + silent.getLocalPort(), "/");
            try (Socket waiting = silent.accept()) {
                request.cancel();
                // busy is already clear when cancel() returns, while failed is set later, so only
                // failed needs waitFor.
                assertFalse(request.busy);
                MidpTestSupport.waitFor(() -> request.failed);
                assertNull(request.responseText);
            }
            request.request("http://127.0.0.1:" + silent.getLocalPort(), "/");
            try (Socket waiting = silent.accept()) {
                // The assertions after waitFor require that the new request's success is what
                // remains, even though the cancelled worker is still winding down.
                request.cancel();                                // and the next request at once
                request.request(base, "/ets/package_id");
                MidpTestSupport.waitFor(() -> !request.busy);
                assertFalse(request.failed);
                assertEquals(200, request.responseCode);
                assertTrue(request.responseText, request.responseText.startsWith("OK|"));
            }
        }
    }
}
