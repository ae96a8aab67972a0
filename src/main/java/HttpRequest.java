/*
 * Performs an HTTP fetch on a background thread through the MIDP Connector and HttpConnection API,
 * and leaves the outcome in public fields. request waits for any running fetch, clears the old
 * response, joins the old worker and starts a new thread. The thread's run opens the connection,
 * writes a form-encoded body when post is set, checks for status 200, then reads the body as text
 * or into a byte array sized from the content length. Callers poll busy and then read failed,
 * responseCode, responseText or responseBytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest
implements Runnable
{
  private boolean wrapBody;
  /**
   * Set before the worker starts and cleared when the worker stops or is cancelled; request polls
   * it.
   */
  public boolean busy = false;
  private boolean post;
  private boolean binary;
  private String url;
  public String responseText;
  public byte[] responseBytes;
  private boolean cancelled;
  private HttpConnection connection;
  private InputStream input;
  private OutputStream output;
  private Thread worker;
  public boolean failed;
  public int responseCode;
  public String responseMessage;
  private String body;
  /**
   * Sent as the User-Agent header when not null, and shared by every request.
   */
  public static String userAgent;

  public HttpRequest()
  {
    this(true);
  }

  private HttpRequest(boolean wrapBody) {
    this.wrapBody = wrapBody;
  }

  /**
   * Acts once per request: after the first call the cancelled flag turns later calls into no-ops
   * until request clears it. It closes the input, then the connection, then the output, ignores
   * close errors, and clears busy.
   */
  public final synchronized void cancel()
  {
    if (!cancelled) {
      cancelled = true;
      if (connection != null) {
        if (input != null) {
          try {
            synchronized (connection) {
              input.close();
            }
          }
          catch (Exception e)
          {
          }
        }

        if (connection != null) {
          try {
            synchronized (connection) {
              connection.close();
            }
          }
          catch (Exception e)
          {
          }
        }

        if (output != null) {
          try {
            synchronized (output) {
              output.close();
            }
          }
          catch (Exception e)
          {
          }

          output = null;
        }
      }
      input = null;
      connection = null;
      busy = false;
      System.gc();
    }
  }

  private void reset() {
    cancel();
    responseText = null;
    responseBytes = null;
  }

  public final void request(String baseUrl, String path)
  {
    post = false;
    System.gc();
    // Polls every 50 ms, inside the monitor that wait requires, until the previous fetch clears
    // busy.
    while (busy) {
      try {
        synchronized (this) {
          wait(50L);
        }
      }
      catch (Exception e) {
      }
    }
    reset();
    // A cancelled worker may still be unwinding, and its last cancel() would close this request.
    if (worker != null) {
      try {
        worker.join();
      }
      catch (Exception e) {
      }
    }
    busy = true;
    cancelled = false;
    // baseUrl and path are joined with nothing between them.
    url = new StringBuffer().append(baseUrl).append(path).toString();
    failed = false;
    worker = new Thread(this);
    worker.start();
  }

  public final void run()
  {
    if (url == null) {
      cancel();
      failed = true;
      busy = false;
      return;
    }
    if ((post) && (body == null)) {
      cancel();
      failed = true;
      busy = false;
      return;
    }
    try
    {
      failed = false;
      if (cancelled) {
        busy = false;
        return;
      }

      // READ_WRITE is needed so a POST body can be written.
      connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);

      if (post)
        connection.setRequestMethod("POST");
      else {
        connection.setRequestMethod("GET");
      }
      connection.setRequestProperty("Connection", "close");
      if (userAgent != null) {
        connection.setRequestProperty("User-Agent", userAgent);
      }

      if (post) {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String payload;
        if (wrapBody)
          payload = "b=" + body;
        else {
          payload = body;
        }

        byte[] bytes = payload.getBytes();
        connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
        output = connection.openOutputStream();
        output.write(bytes, 0, bytes.length);
        output.flush();
      }

      responseCode = connection.getResponseCode();
      responseMessage = connection.getResponseMessage();
      connection.getDate();

      // Any status other than 200 counts as a failure, and responseText and responseBytes stay
      // null from reset.
      if (responseCode != 200) {
        failed = true;
        cancel();
        busy = false;
        return;
      }
      if (cancelled) {
        busy = false;
        return;
      }
      synchronized (connection) {
        input = connection.openInputStream();
      }
      Thread.yield();

      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      if (binary) {
        // getLength returns -1 when the server sends no length, and then responseBytes is not
        // allocated.
        int length = (int)connection.getLength();
        if (length > 0)
          responseBytes = new byte[length];
      }
      int read = 0;
      int offset = 0;
      byte[] chunk = new byte[16];

      while (read != -1) {
        if (cancelled) {
          busy = false;
          return;
        }

        // Clearing the chunk first means that after a short read of 5 bytes, entries 5 to 15 are
        // zero. The text-mode scan then keeps 5 unless the data itself ends in zero bytes; a full
        // 16-byte read ending in two zeros keeps 14.
        for (int i = 0; i < 16; i++) {
          chunk[i] = 0;
        }
        read = input.read(chunk, 0, chunk.length);

        if (read == -1) {
          break;
        }

        // in text mode trailing zero bytes of each chunk are dropped
        if (!binary) {
          int last;
          for (last = 15; (last >= 0) && (chunk[last] == 0); last--);
          read = last + 1;
        }

        if (!binary) {
          stream.write(chunk, 0, read);
        }
        else if ((read > 0) && (offset + read <= responseBytes.length)) {
          // A chunk that would run past the declared length is skipped whole, so responseBytes
          // never receives more than that length.
          System.arraycopy(chunk, 0, responseBytes, offset, read);
          offset += read;
        }
      }

      if (!binary) {
        // toString decodes the bytes with the platform default encoding.
        responseText = stream.toString();
        responseBytes = stream.toByteArray();
      }
    }
    catch (Exception e) {
      failed = true;
      busy = false;
      return;
    }
    finally {
      // cancel runs on every exit from the try block, closing the streams and the connection.
      cancel();
    }
  }
}
