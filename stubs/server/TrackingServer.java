// Stand-in for the game's tracking and config server (the real one is not rebuilt).
// Start: java stubs/server/TrackingServer.java [port (8080)] [refuse status (0 = accept)]
// Run the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>: ServerConfig's fixed host
// then reaches this server through the proxy setting, and it serves whatever path comes in.
//   GET  /ope/ServerConfig.php?b=...  prints the decoded 6-bit parameter, answers ETSAPI|<own address>/ets
//   POST /ets/package_id              answers OK|<highest package id received, -1 before any>
//   POST /ets/events                  keeps and prints the package, or answers the refuse status
//   GET  /refuse?code=N               event posts are answered with status N from now on (0 = accept)
//   GET  /received                    every line printed so far
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class TrackingServer {
    private static final Pattern PACKAGE_ID = Pattern.compile("\"pkg_id\":\"(-?\\d+)\"");
    private static final List<String> lines = new ArrayList<>();
    private static String self;
    private static int refuse;
    private static int lastPackageId = -1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        refuse = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        self = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", TrackingServer::handle);
        server.start();
        System.out.println("LISTENING " + self + (refuse != 0 ? " refusing events with " + refuse : ""));
    }

    // The server's one dispatcher thread runs every exchange, so the state needs no locking.
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        int status = 200;
        String reply = "OK";
        if (path.endsWith("/ServerConfig.php")) {
            print("CONFIG " + decode6Bit(parameter(query, "b")));
            reply = "ETSAPI|" + self + "/ets";
        } else if (path.equals("/ets/package_id")) {
            print("PACKAGE_ID " + body);
            reply = "OK|" + lastPackageId;
        } else if (path.equals("/ets/events") && refuse != 0) {
            status = refuse;
            print("REFUSED " + status + " " + body);
        } else if (path.equals("/ets/events")) {
            print("EVENTS " + body);
            Matcher id = PACKAGE_ID.matcher(body);
            if (id.find()) {
                lastPackageId = Math.max(lastPackageId, Integer.parseInt(id.group(1)));
            }
        } else if (path.equals("/refuse")) {
            refuse = Integer.parseInt(parameter(query, "code"));
            print("REFUSE " + refuse);
        } else if (path.equals("/received")) {
            reply = String.join("\n", lines);
        } else {
            status = 404;
            reply = "no such path";
        }
        byte[] out = reply.getBytes(ISO_8859_1);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), ISO_8859_1);
            }
        }
        return "";
    }

    // Inverse of ServerConfig.encode6Bit: each char carries 6 bits, the low bits of each byte first.
    private static String decode6Bit(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (char c : text.toCharArray()) {
            int value = c >= 'a' && c <= 'z' ? c - 'a' : c >= 'A' && c <= 'Z' ? c - 'A' + 26
                    : c >= '0' && c <= '9' ? c - '0' + 52 : c == '_' ? 62 : 63;
            bits |= value << count;
            count += 6;
            if (count >= 8) {
                bytes.write(bits & 255);
                bits >>= 8;
                count -= 8;
            }
        }
        return bytes.toString(ISO_8859_1);
    }
}
