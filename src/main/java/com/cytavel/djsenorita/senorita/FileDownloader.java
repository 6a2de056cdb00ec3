/*
 * Downloads run one at a time on the IntentService worker thread, while cancels are recorded at
 * once on the main thread in onStartCommand, before the queue reaches them. Each request streams
 * the response into a ".part" file beside the target and renames it into place only if the
 * download completes uncancelled. Every event is sent as a local broadcast whose action is
 * BROADCAST plus the event name and that carries all of the request's extras, so receivers can
 * tell requests apart by their own extras. The cancels map is shared between the two threads and
 * keeps one entry per URI.
 */
package com.cytavel.djsenorita.senorita;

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
 * Downloads FROM_URI into TO_PATH, one request at a time. Each request broadcasts DOWNLOADING and
 * PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The CANCEL
 * action stops a running or queued download of FROM_URI at once.
 */
public class FileDownloader extends IntentService {

    static final String PREFIX = "com.cytavel.djsenorita.senorita.";
    /**
     * A CANCEL intent needs FROM_URI and can carry TIMESTAMP. It is handled in onStartCommand, and
     * its later arrival in onHandleIntent is ignored.
     */
    private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** Each cancelled URI with the time of its cancel: requests made up to then are cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP defaults to Long.MAX_VALUE, so it cancels every request
            // for that URI, including ones started later. A later cancel for the same URI replaces
            // the earlier time.
            cancels.put(intent.getStringExtra(FROM_URI), intent.getLongExtra(TIMESTAMP, Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(FROM_URI));
        // A request is cancelled when its own TIMESTAMP, 0 if absent, is at or before the cancel
        // time. For example, with a cancel at 1500, a request stamped 1000 is cancelled but one
        // stamped 2000 still runs.
        return cancelTime != null && cancelTime >= request.getLongExtra(TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL intents have already taken effect in onStartCommand, so here they only need to be
        // skipped.
        if (request == null || CANCEL.equals(request.getAction())) {
            return;
        }
        // A request that was queued and then cancelled reports CANCELLED without sending
        // DOWNLOADING or opening a connection.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Writing to "<target>.part" keeps a half-written file out of the target path, so the
        // target appears only once the download is complete.
        File part = new File(target.getPath() + ".part");
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(FROM_URI)).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, including redirects that were not followed, is turned
            // into an ERROR broadcast through the IOException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lowercased. For example,
            // "Text/HTML; charset=UTF-8" is checked as "text/html", so the entries in the list
            // must be lowercase.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES can be
            // -1 while PROGRESS_BYTES grows.
            long total = connection.getContentLength();
            long done = 0;
            File directory = target.getParentFile();
            if (directory != null) {
                // Missing parent directories are created so that the ".part" file can be opened.
                directory.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // Cancellation is checked before each chunk is written, so a cancel stops the
                    // download within one 16384-byte read.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // A PROGRESS broadcast goes out for every chunk written, carrying the running
                    // byte count and the total.
                    broadcast("PROGRESS", new Intent(request)
                            .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                }
            }
            // This check is repeated after the loop because the loop ends the same way on a cancel
            // break and at end of stream.
            if (isCancelled(request)) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", request);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // The catch also takes RuntimeExceptions, so a bad URL or a connection fault always
            // ends in ERROR with the partial file removed. The message falls back to toString()
            // when the exception has none.
            part.delete();
            broadcast("ERROR", new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The event intent copies the request's extras, so every event carries the same FROM_URI,
     * TO_PATH, TIMESTAMP and other extras as the request.
     */
    private void broadcast(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
