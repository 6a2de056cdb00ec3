/*
 * Runs File.delete on a background thread and passes the boolean outcome to an optional callback
 * on the main thread.
 */
package com.cytavel.djsenorita.senorita;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports on the main thread whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and the caller must pass at least one. File.delete also
        // returns false when the file did not exist, so a missing file reports false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback is optional; with null the task still deletes the file and reports nothing.
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
