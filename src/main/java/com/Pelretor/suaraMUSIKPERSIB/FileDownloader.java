/*
 * Fetches one URL per queued request over HTTP into a file and reports each stage through local
 * broadcasts that copy the request's extras. Cancelling works by time stamp: a CANCEL records, for
 * its URL, the time from which it applies. Any request for that URL whose TIMESTAMP is not later
 * is treated as cancelled, both before it starts and between buffer reads. cancelTimes is filled
 * on the main thread and read on the worker thread, which is why it is a concurrent map.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. Each request sends
 * DOWNLOADING, PROGRESS at most once a second, then exactly one of DOWNLOADED, CANCELLED or ERROR;
 * every broadcast echoes the request's extras. The file is written under a temporary name and
 * renamed when complete, so DOWNLOADED means the whole file is at TO_PATH. CANCEL acts in
 * onStartCommand, so it reaches a download that is running or still queued.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.Pelretor.suaraMUSIKPERSIB.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.Pelretor.suaraMUSIKPERSIB.extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 1000;

    /**
     * The time of the last CANCEL for each URL; requests made before it are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP applies from now, so it stops every earlier request for
            // the URL but not later ones.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // Passed on so that IntentService counts it like any other start; onHandleIntent then
        // skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Any intent with an action is skipped, because downloads are sent with no action and
        // CANCEL has already acted.
        if (request == null || request.getAction() != null) {
            return; // CANCEL did its work in onStartCommand
        }
        String url = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH"));
        // Data is written to TO_PATH plus .part (for example, song.mp3.part), so a partial file
        // never sits under the final name.
        File temp = new File(target.getPath() + ".part");
        // Checked before connecting, so a request cancelled while queued uses no network.
        if (isCancelled(request)) {
            send(result("CANCELLED", request));
            return;
        }
        send(result("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is an error whose message carries the code and the
                // server's reason, for example "HTTP 404 Not Found: " followed by the URL.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.Pelretor.suaraMUSIKPERSIB.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            // getContentLength is -1 when the size is unknown; clamping sends TOTAL_BYTES as 0 in
            // that case.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Checked before each buffer is written, so a CANCEL takes effect within one
                    // read.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // The first chunk always reports; later chunks report only after a full
                    // second. For example, with chunks at 0, 400 and 1100 ms, reports go out at 0
                    // and 1100 only.
                    if (lastProgressTime == 0 || now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        send(result("PROGRESS", request)
                            .putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PROGRESS_BYTES", done)
                            .putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // The output is closed before the rename, so all bytes are in the temporary file.
                out.close();
                in.close();
            }
            if (cancelled) {
                temp.delete();
                send(result("CANCELLED", request));
            } else if (temp.renameTo(target)) {
                send(result("DOWNLOADED", request));
            } else {
                // A failed rename becomes an IOException, so it goes through the same ERROR path,
                // which deletes the temporary file.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Removes any partial file; deleting a missing file just returns false.
            temp.delete();
            send(result("ERROR", request).putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every path, including cancel and error.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // The cancel applies when its time is at or after the request's time. For example, a
        // request stamped 1000 is cancelled by a CANCEL stamped 1000 or 1500, but not by one
        // stamped 900. A request with no TIMESTAMP counts as 0, so any CANCEL for its URL cancels
        // it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /**
     * A broadcast of the given name carrying all of the request's extras.
     */
    private Intent result(String name, Intent request)
    {
        Intent result = new Intent(BROADCAST_PREFIX + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra, so receivers get FROM_URI, TO_PATH and any other fields the caller
        // added.
        result.putExtras(request);
        return result;
    }

    private void send(Intent result)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
