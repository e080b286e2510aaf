/*
 * Deletes the file at the first given path on a background thread and passes File.delete's result
 * to the callback on the main thread. Any further paths are ignored.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread; the callback gets the result on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface FileDeleteCallback
    {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // False both when the file is absent and when it cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onComplete(success);
    }
}
