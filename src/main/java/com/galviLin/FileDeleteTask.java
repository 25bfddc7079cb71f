package com.galviLin;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file in the background and reports on the main thread whether it is gone.
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Counts a file that was already missing as deleted, so deleting the same path twice still
        // reports success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
