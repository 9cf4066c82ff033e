/*
 * Handles SET_DOWNLOADED start requests one at a time on a worker thread, recording a finished
 * download in the cache file the request names. setDownloaded uses the map AudioCacheService has
 * registered under that name, or else reads the file. It then sets the entry's file name, cached
 * flag and status, and writes the file through AudioCacheSaver.writeMapFile, which shares the
 * saver's lock. Each handled request gets a SAVED or ERROR local broadcast. As in AudioCacheSaver,
 * a main-thread counter stops the service when the last request finishes.
 */
package com.bellalor.hiebinnova;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that records a finished download in a cache file that is not the current
 * one: the registered map for that file is used, else the file is read (a missing file gives a
 * new map); the entry is marked downloaded and the file written. Results echo the request's
 * extras.
 */
public class AudioCacheUpdater extends Service
{
    /**
     * This is the only action handled. Requests with any other action are still counted and
     * finished, but send no broadcast.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.bellalor.hiebinnova.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.bellalor.hiebinnova.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.bellalor.hiebinnova.AudioCacheUpdater.broadcast.ERROR";

    /**
     * All three extras are required and must be non-empty. Otherwise the result is ERROR without
     * touching any file.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bellalor.hiebinnova.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.bellalor.hiebinnova.extra.KEY";
    public static final String EXTRA_PATH = "com.bellalor.hiebinnova.extra.PATH";

    /**
     * Different from AudioCacheSaver's id, so both foreground notifications can exist at the same
     * time.
     */
    private static final int NOTIFICATION_ID = 0x41430102;

    private ExecutorService executor;
    private Handler mainHandler;
    private int pendingRequests;

    @Override
    public IBinder onBind (Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand (final Intent intent, int flags, final int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, getString(R.string.audio_manager_notification_channel)));

        // Incremented on the main thread before queuing, for the same reason as in
        // AudioCacheSaver.
        pendingRequests++;

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // A null intent or a foreign action skips straight to requestDone.
                if ((intent != null) && ACTION_SET_DOWNLOADED.equals(intent.getAction()))
                {
                    boolean saved = setDownloaded(intent);

                    Intent localIntent = new Intent();
                    localIntent.setAction(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Bundle extras = intent.getExtras();
                    if (extras != null)
                    {
                        // Copying every request extra lets receivers match the result by file
                        // name, key or path.
                        localIntent.putExtras(extras);
                    }
                    String key = intent.getStringExtra(EXTRA_KEY);
                    // Ensures the key extra is present, as "" when the request had none.
                    localIntent.putExtra(EXTRA_KEY, (key != null) ? key : "");
                    LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(localIntent);
                }

                // The counter is changed and stopSelf is called only on the main thread.
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        requestDone(startId);
                    }
                });
            }
        });

        return START_NOT_STICKY;
    }

    private boolean setDownloaded (Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        if ((filename == null) || (filename.length() == 0) || (key == null) || (key.length() == 0)
                || (path == null) || (path.length() == 0))
        {
            return false;
        }

        try
        {
            // A map registered in AudioCacheService takes precedence over the copy on disk.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
            {
                try (InputStream in = openFileInput(filename))
                {
                    // Read errors other than a missing file reach the outer catch and give false.
                    map = AudioCacheMap.read(in);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file starts an empty map, so the first download creates the cache
                    // file.
                    map = new AudioCacheMap(null);
                }
            }

            // Only the file name is stored. For example, "/data/x/song.mp3" is stored as
            // "song.mp3".
            map.setFilename(key, lastSegment(path));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            // Uses the saver's temp-file-and-rename write under its shared lock.
            AudioCacheSaver.writeMapFile(this, filename, map);

            return true;
        }
        catch (IOException | RuntimeException e)
        {
            return false;
        }
    }

    private static String lastSegment (String path)
    {
        // Both separator kinds count. For "a\b/c.mp3", '/' is at 3 and '\' at 1, so the result is
        // "c.mp3". A path without separators comes back whole, and a trailing separator gives "".
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return (slash >= 0) ? path.substring(slash + 1) : path;
    }

    private void requestDone (int startId)
    {
        // Same counting as AudioCacheSaver.requestDone. stopSelf(startId) only stops the service
        // when startId is the latest start.
        pendingRequests--;
        if (pendingRequests <= 0)
        {
            pendingRequests = 0;
            stopForeground(true);
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy()
    {
        if (executor != null)
        {
            // Jobs already queued still run after shutdown.
            executor.shutdown();
        }

        super.onDestroy();
    }
}
