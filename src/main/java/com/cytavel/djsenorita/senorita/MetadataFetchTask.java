/*
 * Runs as an AsyncTask: doInBackground fetches the server's /7.html page and parses its
 * comma-separated line into TrackMetadata, and onPostExecute hands the result to the listener on
 * the main thread. Failures never throw; they set the status field, which onPostExecute reports
 * through onStatus before it always calls onResolved, with empty metadata in the failure cases.
 */
package com.cytavel.djsenorita.senorita;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status from its Shoutcast server's 7.html page: current listeners,
 * status, peak, max and unique listeners, bitrate and song title.
 */
public class MetadataFetchTask extends LoadTask<String, TrackMetadata> {

    /** Receives the status of a stream, and the location and code of a failed fetch. */
    public interface ResolveListener {
        void onResolved(TrackMetadata metadata);

        void onStatus(String location, int status);
    }

    /** The server could not be reached. */
    static final int STATUS_UNREACHABLE = -1;
    /** The server's answer was no status page. */
    static final int STATUS_NOT_A_STATUS_PAGE = -3;

    private final ResolveListener listener;
    private String location;
    /**
     * The status stays 0 on success. It is set only by doInBackground and read in onPostExecute,
     * which AsyncTask runs after doInBackground has returned.
     */
    private int status;

    public MetadataFetchTask(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... locations) {
        location = locations[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(location), "/7.html").openConnection();
            // Shoutcast servers answer browsers with the status page, and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The size is checked before each write, so reading stops once at least 64 KiB has
                // been kept, and the page can exceed that by up to one 4096-byte buffer.
                for (int read; (read = in.read(buffer)) != -1 && text.size() < 65536; ) {
                    text.write(buffer, 0, read);
                }
                page = new String(text.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException and HTTP error responses, which make getInputStream throw,
            // also end up here as unreachable.
            status = STATUS_UNREACHABLE;
            return TrackMetadata.empty();
        }
        // Tags are stripped, and the text is split into at most seven fields, so commas inside the
        // song title stay part of the title. For example, "<body>3,1,10,100,25,128,A, B</body>"
        // gives listeners 3, status 1, peak 10, max 100, unique 25, bitrate 128 and title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // With exactly six fields the title is empty. With fewer than six, the field reads
            // below throw ArrayIndexOutOfBoundsException and the page is treated as no status
            // page.
            TrackMetadata metadata = new TrackMetadata(fields.length == 7 ? fields[6].trim() : "");
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            status = STATUS_NOT_A_STATUS_PAGE;
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // onStatus runs only for the negative failure codes, and it always runs before onResolved.
        if (status < 0) {
            listener.onStatus(location, status);
        }
        listener.onResolved(metadata);
    }
}
