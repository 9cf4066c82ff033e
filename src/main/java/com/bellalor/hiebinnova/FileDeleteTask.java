/*
 * Runs File.delete on an AsyncTask worker thread and hands a boolean to an optional callback on
 * the main thread; only the first path argument is used.
 */
package com.bellalor.hiebinnova;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult (boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask (DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground (String... paths)
    {
        if ((paths == null) || (paths.length == 0) || (paths[0] == null) || (paths[0].length() == 0))
        {
            return Boolean.FALSE;
        }

        File file = new File(paths[0]);
        boolean deleted = file.delete();

        // A failed delete still counts as success when the file is already absent, so a path that
        // never existed reports true.
        return Boolean.valueOf(deleted || !file.exists());
    }

    @Override
    protected void onPostExecute (Boolean result)
    {
        if (callback != null)
        {
            callback.onResult((result != null) && result.booleanValue());
        }
    }
}
