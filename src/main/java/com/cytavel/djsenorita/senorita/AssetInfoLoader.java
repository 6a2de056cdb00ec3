/*
 * Reads the artist, album and year tags from an asset file descriptor on a LoadTask worker and
 * hands the result to a TrackInfoCallback when the task completes. doInBackground fills a
 * TrackInfo through the static read helper and always releases the retriever and closes the
 * descriptor. read and release are static and visible to the package.
 */
package com.cytavel.djsenorita.senorita;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled audio file. */
public class AssetInfoLoader extends LoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are passed because an asset descriptor can point into the
            // middle of the packaged file rather than at a standalone file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so neither the retriever nor the descriptor
            // outlives the task.
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // The tags are read; the file is done with either way.
            }
        }
    }

    /** The artist, album and year tags, each empty where the file has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become empty strings, so TrackInfo fields filled here are never null.
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
