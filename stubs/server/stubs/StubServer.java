/*
 * Stand-in for the app's remote hosts, for tests and tries on this machine: one small HTTP server
 * on localhost that serves the files under stubs/server/files (remote tracks and playlists), a
 * live stream at /live (the radio file sent again and again at its own byte rate) and the
 * SHOUTcast status line at /7.html, computed from its own state: current, peak and unique
 * listeners are the open /live connections, the bitrate is read from the streamed file. A test
 * can have /7.html send another page, as a server whose status page is not one would.
 *
 * By hand: java stubs/server/stubs/StubServer.java   (port 8765, -Dstub.port=... to change)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final int DEFAULT_PORT = 8765;
    static final String STREAM_FILE = "audio/radio.wav";
    static final int MAX_LISTENERS = 32;
    /** A live connection ends by itself after this long, so no run streams for ever. */
    static final long MAX_STREAM_MILLIS = 120_000;

    private static HttpServer server;
    private static String baseUrl;
    private static File root;
    private static int peakListeners;
    private static final Map<String, Integer> listeners = new HashMap<>();
    private static volatile String statusPage;

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Serving " + start());
    }

    /** Starts the server once per process and returns its base URL; a second call only returns it. */
    public static synchronized String start() throws IOException {
        if (baseUrl != null) {
            return baseUrl;
        }
        int port = Integer.getInteger("stub.port", DEFAULT_PORT);
        root = new File(System.getProperty("stub.root", "stubs/server/files")).getAbsoluteFile();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 16);
        } catch (BindException e) {
            // Another process on this machine serves the same files on that port already.
            return baseUrl = "http://localhost:" + port;
        }
        server.createContext("/", StubServer::serveFile);
        server.createContext("/live", StubServer::serveStream);
        server.createContext("/7.html", StubServer::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        baseUrl = "http://localhost:" + port;
        return baseUrl;
    }

    /** Sends page at /7.html in place of the status line; null sends the status line again. */
    public static void setStatusPage(String page) {
        statusPage = page;
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /** The status line of a SHOUTcast server: current, status, peak, max, unique, bitrate, song. */
    private static void serveStatus(HttpExchange exchange) throws IOException {
        File stream = new File(root, STREAM_FILE);
        String line;
        synchronized (StubServer.class) {
            int current = 0;
            for (int n : listeners.values()) {
                current += n;
            }
            // The song title is always the streamed file's name without its extension, where a
            // SHOUTcast server reports the title of the track that is playing.
            line = current + "," + (stream.isFile() ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + listeners.size() + "," + bitrate(stream) + ","
                    + title(stream);
        }
        String page = statusPage != null ? statusPage : "<html><body>" + line + "</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void serveStream(HttpExchange exchange) throws IOException {
        File stream = new File(root, STREAM_FILE);
        if (!stream.isFile()) {
            send(exchange, 404, "text/plain", "Stream is offline".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(stream.toPath());
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        exchange.getResponseHeaders().set("Content-Type", contentType(stream.getName()));
        exchange.getResponseHeaders().set("icy-name", title(stream));
        exchange.getResponseHeaders().set("icy-description", "The stand-in's live stream");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate(stream)));
        // The stub sets no icy-metaint header and writes plain file bytes, so it never inserts
        // song titles into the stream, as a SHOUTcast server does when a client asks for metadata.
        exchange.sendResponseHeaders(200, 0);
        synchronized (StubServer.class) {
            listeners.merge(client, 1, Integer::sum);
            int current = 0;
            for (int n : listeners.values()) {
                current += n;
            }
            peakListeners = Math.max(peakListeners, current);
        }
        int chunk = Math.max(1, bitrate(stream) * 1000 / 8 / 10);
        long end = System.currentTimeMillis() + MAX_STREAM_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            // The stub closes every connection once MAX_STREAM_MILLIS has passed, even while the
            // client is still listening; a SHOUTcast stream runs until the client disconnects.
            for (int pos = 0; System.currentTimeMillis() < end; pos = (pos + chunk) % data.length) {
                out.write(data, pos, Math.min(chunk, data.length - pos));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (StubServer.class) {
                listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
            }
            exchange.close();
        }
    }

    /** kbit/s of a WAV file, from the byte rate in its header; 0 when it cannot be read. */
    static int bitrate(File wav) {
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            in.seek(28);
            int byteRate = Integer.reverseBytes(in.readInt());
            return byteRate * 8 / 1000;
        } catch (IOException e) {
            return 0;
        }
    }

    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".json")) {
            return "application/json";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
