package com.ixdevo.Platnumz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() on a worker thread and reports on the UI thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onFinished(boolean success);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(final FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is deleted. File.delete returns false instead of throwing when the
        // file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the UI thread.
        listener.onFinished(success);
    }
}
