/*
 * Runs the lookup as a TrackInfoTask. doInBackground makes two HTTP requests off the main thread,
 * first to the status page and then to the stream itself, and returns the status or null.
 * onPostExecute turns that result into listener calls. A failure is recorded in errorText and
 * errorCode by fail, which returns null so that every failing path can end with return fail(...).
 * The pair is written on the worker thread and read in onPostExecute, which AsyncTask runs after
 * doInBackground has returned.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a SHOUTcast stream: executed with the stream's URL, it fetches the status
 * page of the stream's server, scheme://host:port/7.html, strips its HTML and splits the status
 * line into the seven fields of a ShoutcastMetadata (the song title, last, may hold commas). The
 * station's name and description come from the stream's own icy-name and icy-description headers.
 *
 * The listener hears once, on the main thread: onMetadata with the status; or, when there is
 * none, onError and then onMetadata(null). The error codes:
 * -1: the page was fetched but holds no status line (fewer than seven fields);
 * -3: the page was fetched but a count in it is not a number.
 * For these two the text is the page's HTML: the server will send the same again, so a caller
 * may keep it and not ask again. Any other code is a failure that may pass:
 * -2: the server could not be reached, or the page could not be read (the text is the error);
 * an HTTP status code (404, 503 …): the server answered with no page (the text is its message).
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    /**
     * The codes of our own are negative, so they never clash with HTTP status codes, which are
     * positive.
     */
    static final int NOT_A_STATUS_LINE = -1;
    private static final int NOT_READ = -2;
    static final int NOT_A_NUMBER = -3;
    /** A server that does not answer in this time (ms) counts as unreachable. */
    private static final int TIMEOUT = 15000;

    private final TrackListener listener;
    /**
     * errorText and errorCode mean something only when the result is null; a successful run leaves
     * them untouched.
     */
    private String errorText;
    private int errorCode;

    /**
     * Hears the result of a ShoutcastInfoTask, on the main thread.
     */
    interface TrackListener {
        /** The stream's status, or null when there is none (after onError). */
        void onMetadata(ShoutcastMetadata metadata);

        /** Why there is no status: the page's HTML or the error's text, and the error code. */
        void onError(String html, int errorCode);
    }

    ShoutcastInfoTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // The status URL keeps the stream's scheme, host and port and replaces only the path.
            // A port of -1, when the stream URL gives none, means the scheme's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                // A SHOUTcast server sends its status page to browsers only.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // getResponseCode sends the request. A timeout or connection failure throws
                // IOException, which the catch turns into NOT_READ.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any answer other than 200, such as 404, passes the HTTP code itself on as
                    // the error code, with the server's reason text.
                    return fail(connection.getResponseMessage(), code);
                }
                return parse(read(connection.getInputStream()), stream);
            } finally {
                // disconnect runs on every path, including a parse failure.
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(e.toString(), NOT_READ);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole page is buffered and decoded as UTF-8 before parsing.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private ShoutcastMetadata parse(String html, URL stream) {
        // Tags are stripped, and the split stops at seven pieces so the title keeps its commas:
        // "<body>12,1,40,100,9,128,A - B, Live</body>" gives the counts 12, 1, 40, 100, 9 and 128,
        // and the title "A - B, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means fewer than seven fields, so there is no status line.
        if (fields.length < 7) {
            return fail(html, NOT_A_STATUS_LINE);
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                // Each count is trimmed first, so " 12" parses; "12a" throws and gives
                // NOT_A_NUMBER.
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return fail(html, NOT_A_NUMBER);
        }
        // Empty defaults keep the station name and description non-null when the stream sends no
        // headers or cannot be reached.
        String name = "";
        String description = "";
        try {
            // A second request goes to the stream URL itself, because only the stream carries the
            // icy headers.
            HttpURLConnection connection = (HttpURLConnection) stream.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // Only the response headers are needed; the body is never read, and the connection
                // is dropped in finally.
                connection.getResponseCode();
                name = valueOf(connection.getHeaderField("icy-name"));
                description = valueOf(connection.getHeaderField("icy-description"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A stream that does not answer leaves the station unnamed.
        }
        // fields[6] is passed untrimmed, exactly as the page gives it after tags are stripped.
        return new ShoutcastMetadata(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5],
                fields[6], name, description);
    }

    private static String valueOf(String header) {
        return header != null ? header : "";
    }

    private ShoutcastMetadata fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            listener.onError(errorText, errorCode);
        }
        // onMetadata is called on both paths, so a listener can keep its single end-of-lookup
        // handling there.
        listener.onMetadata(metadata);
    }
}
