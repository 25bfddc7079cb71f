/*
 * Cancel intents bypass the queue: onStartCommand records their timestamp per URI in a
 * ConcurrentHashMap, because it writes on the main thread while onHandleIntent reads on the worker
 * thread. A download checks that map before it starts and again before writing each buffer, so a
 * cancel stops it even mid-transfer. Apart from a cancel caught before the start, each request
 * sends DOWNLOADING, then PROGRESS at most every 500 ms, and ends with one of CANCELLED, ERROR or
 * DOWNLOADED. The partial file is deleted on cancel or error.
 */
package com.galviLin;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI into TO_PATH, one request at a time, and reports each step
// with a local broadcast that carries the request's extras.
public class FileDownloader extends IntentService {

    private final static String ACTION_CANCEL = "com.galviLin.FileDownloader.action.CANCEL";
    private final static String BROADCAST = "com.galviLin.FileDownloader.broadcast.";

    private final static String EXTRA_FROM_URI = "com.galviLin.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.galviLin.extra.TO_PATH";
    private final static String EXTRA_ACCEPT_HEADER = "com.galviLin.extra.ACCEPT_HEADER";
    private final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galviLin.extra.UNACCEPTABLE_MIME_TYPES";
    private final static String EXTRA_TIMESTAMP = "com.galviLin.extra.TIMESTAMP";
    private final static String EXTRA_PROGRESS_BYTES = "com.galviLin.extra.PROGRESS_BYTES";
    private final static String EXTRA_TOTAL_BYTES = "com.galviLin.extra.TOTAL_BYTES";
    private final static String EXTRA_ERROR_MESSAGE = "com.galviLin.extra.ERROR_MESSAGE";

    // Shortest time between two PROGRESS broadcasts.
    private final static long PROGRESS_INTERVAL = 500;

    // Time of the latest cancel request for each URI: it cancels the
    // requests for that URI made before it.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Record a cancel at once, so that it reaches a running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // A later cancel overwrites the earlier time for the same URI. A cancel without
            // TIMESTAMP stores 0.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // The comparison is >=, so equal times cancel: for a request stamped 100, a cancel at 100
        // stops it, while a cancel at 99 does not.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent answer(String name, Intent request) {
        Intent answer = new Intent(BROADCAST + name);
        // Copies every request extra, so each step carries FROM_URI, TO_PATH and TIMESTAMP back to
        // the receiver.
        answer.putExtras(request);
        return answer;
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents were already recorded in onStartCommand; here they end without a
        // broadcast.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File toFile = new File(request.getStringExtra(EXTRA_TO_PATH));
        if (isCancelled(request)) {
            toFile.delete();
            send(answer("CANCELLED", request));
            return;
        }
        send(answer("DOWNLOADING", request));

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));

            // Any final status other than 200 is an error whose message is the code and the
            // reason, e.g. "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }

            // An unknown length (-1) becomes 0, and receivers get that value as TOTAL_BYTES.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first buffer send a PROGRESS at once, since uptime is
            // already past 500 ms.
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                // The loop ends when read returns -1. A cancel breaks out before the buffer is
                // written, leaving the partial file for the delete below.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With 8 KB reads arriving every 10 ms, about one PROGRESS goes out per 50
                    // buffers, so the last PROGRESS may show fewer bytes than were written.
                    if (SystemClock.uptimeMillis() - reported >= PROGRESS_INTERVAL) {
                        reported = SystemClock.uptimeMillis();
                        Intent progress = answer("PROGRESS", request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Covers the connection, the status and type checks and the copy. ERROR carries the
            // exception's message, which may be null.
            toFile.delete();
            Intent error = answer("ERROR", request);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            send(error);
            return;
        } finally {
            if (connection != null) {
                // Runs on the error return too, so the connection is released on every path
                // through the try.
                connection.disconnect();
            }
        }

        // The streams are already closed here, so the partial file can be deleted.
        if (cancelled) {
            toFile.delete();
            send(answer("CANCELLED", request));
        } else {
            send(answer("DOWNLOADED", request));
        }
    }
}
