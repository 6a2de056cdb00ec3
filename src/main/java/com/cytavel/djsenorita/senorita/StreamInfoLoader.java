/*
 * Reads the first location with MediaMetadataRetriever in the background and hands the parsed
 * tags, or null on failure, to the callback once loading completes.
 */
package com.cytavel.djsenorita.senorita;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
public class StreamInfoLoader extends LoadTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public StreamInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... locations) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one meant for network locations; an empty map
            // sends no extra headers.
            retriever.setDataSource(locations[0], new HashMap<String, String>());
            return AssetInfoLoader.read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure while opening or reading the source becomes null, which the
            // callback must accept.
            return null;
        } finally {
            // Runs on every path, including the null return.
            AssetInfoLoader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
