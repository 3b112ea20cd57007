/*
 * Deletes the given paths on AsyncTask's background thread and hands the callback a single overall
 * result on the main thread.
 */
package com.cyritix.coolestnotificationsounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all were deleted.
 */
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
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps deleting after a failure and only remembers it. For example, three
            // paths where the second fails still delete the third and give false. A path that does
            // not exist also counts as a failure.
            deleted &= new File(path).delete();
        }
        // With no paths given, the result is true.
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // AsyncTask calls this on the main thread, so the callback may touch the UI.
        callback.onResult(result);
    }
}
