/*
 * Runs one load per intent on IntentService's worker thread: it opens the named private file,
 * parses it with AudioCacheMap.read and registers the map with AudioCacheService. Whatever
 * happens, one local broadcast whose action is LOADED, FILE_NOT_FOUND or ERROR goes out, echoing
 * both extras so the receiver knows which file and what to do next.
 */
package com.bellalor.hiebinnova;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved audio cache from the app's files on its worker thread, registers it with
 * AudioCacheService under the file name, and reports the outcome by a local broadcast.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED = "com.bellalor.hiebinnova.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.bellalor.hiebinnova.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.bellalor.hiebinnova.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.bellalor.hiebinnova.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.bellalor.hiebinnova.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
        {
            // A null intent sends no broadcast at all.
            return;
        }

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String result;
        if ((filename == null) || (filename.length() == 0))
        {
            // A missing or empty name fails without touching any file.
            result = BROADCAST_ERROR;
        }
        else
        {
            try (InputStream in = openFileInput(filename))
            {
                AudioCacheMap map = AudioCacheMap.read(in);

                // Registration happens only after a full parse, so a malformed file never
                // registers a partial map.
                AudioCacheService.registerMap(filename, map);

                result = BROADCAST_LOADED;
            }
            catch (FileNotFoundException e)
            {
                // This catch must precede the IOException one, since FileNotFoundException is its
                // subclass.
                result = BROADCAST_FILE_NOT_FOUND;
            }
            catch (IOException | RuntimeException e)
            {
                result = BROADCAST_ERROR;
            }
        }

        Intent localIntent = new Intent();
        localIntent.setAction(result);
        // Under Android's intent matching, a receiver's filter must list CATEGORY_DEFAULT to get
        // this broadcast.
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, (filename != null) ? filename : "");
        // The loader does not act on this flag; it only passes it back to the receiver.
        localIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
