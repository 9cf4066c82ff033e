/*
 * Runs one background write per start request of the cache map that AudioCacheService holds under
 * the requested name. onStartCommand counts the request and queues a job on a single worker
 * thread. The job writes the map through writeMapFile, sends a SAVED or ERROR local broadcast, and
 * then posts requestDone back to the main thread. requestDone stops the service once the count is
 * back to zero. AudioCacheUpdater also calls buildNotification and writeMapFile, so writes from
 * both services share one lock and one temp-file scheme.
 */
package com.bellalor.hiebinnova;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that writes the map registered with AudioCacheService under a file name to
 * that file in the app's files. Requests are written one at a time on a worker thread; the result
 * goes out as a local broadcast and the service stops when the last request is done.
 */
public class AudioCacheSaver extends Service
{
    /**
     * Both results carry EXTRA_FILENAME, so a receiver registered with LocalBroadcastManager can
     * tell which file the result is for.
     */
    public static final String BROADCAST_SAVED = "com.bellalor.hiebinnova.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.bellalor.hiebinnova.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.bellalor.hiebinnova.extra.FILENAME";

    /**
     * Package-private so that AudioCacheUpdater, through buildNotification, posts to the same
     * channel.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Differs from AudioCacheUpdater's id, so each service keeps its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 0x41430101;

    /**
     * Serializes writes of cache files by the saver and the updater.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * A single thread runs the writes in arrival order, one at a time.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * Counts the requests that are started but not yet finished. It is changed only on the main
     * thread (onStartCommand and the posted requestDone), so it needs no synchronization.
     */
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
    public int onStartCommand (Intent intent, int flags, final int startId)
    {
        // Called for every request, so the service is in the foreground before any work is queued.
        // Repeating it with the same id only updates the notification.
        startForeground(NOTIFICATION_ID, buildNotification(this, getString(R.string.audio_manager_notification_channel)));

        // The count rises on the main thread before the job is queued, so an earlier job's
        // requestDone cannot bring it to zero while this request is still pending.
        pendingRequests++;

        final String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;

        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                boolean saved = false;

                // When no map is registered under the name, nothing is written and saved stays
                // false, giving an ERROR broadcast.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map != null)
                {
                    try
                    {
                        // A null or empty name makes writeMapFile throw, so such a request always
                        // ends in ERROR.
                        writeMapFile(AudioCacheSaver.this, filename, map);
                        saved = true;
                    }
                    catch (IOException | RuntimeException e)
                    {
                        // I/O and runtime failures become an ERROR broadcast instead of ending the
                        // worker's task abruptly. writeMapFile has already deleted its temp file.
                        saved = false;
                    }
                }

                Intent localIntent = new Intent();
                localIntent.setAction(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers always find the extra, set to "" when the request had no name.
                localIntent.putExtra(EXTRA_FILENAME, (filename != null) ? filename : "");
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(localIntent);

                // Finishing on the main thread keeps every change to pendingRequests, and the call
                // to stopSelf, on one thread.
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

        // A killed process is not restarted, and any requests still queued are lost.
        return START_NOT_STICKY;
    }

    /**
     * stopSelf(startId) stops the service only if startId is the latest start. Example: with
     * requests 1 and 2, finishing 1 leaves the count at 1; finishing 2 brings it to 0 and calls
     * stopSelf(2).
     */
    private void requestDone (int startId)
    {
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
            // shutdown still runs jobs already queued but accepts no new ones.
            executor.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Creates the "audio_cache" channel when absent and builds a quiet, ongoing notification.
     */
    static Notification buildNotification (Context context, CharSequence title)
    {
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if ((notificationManager != null) && (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null))
            {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map to filename in the app's files through a temporary file renamed at the end.
     */
    static void writeMapFile (Context context, String filename, AudioCacheMap map) throws IOException
    {
        // An empty name is rejected before the lock is taken.
        if ((filename == null) || (filename.length() == 0))
        {
            throw new IOException("No file name");
        }

        // The lock is static and shared by the saver and the updater, so two writes in this
        // process never interleave on the same temp file.
        synchronized (FILE_LOCK)
        {
            // Writing to a temp file first leaves the old target intact if the write fails. For
            // example, "audio_cache.dat" is written as "audio_cache.dat.tmp".
            String tempName = filename + ".tmp";
            File temp = context.getFileStreamPath(tempName);
            File target = context.getFileStreamPath(filename);

            // MODE_PRIVATE truncates any temp file left over from an earlier failed write.
            try (FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE))
            {
                map.write(out);
                // The data is flushed to storage before the rename, so the renamed file is
                // complete.
                out.getFD().sync();
            }
            catch (IOException | RuntimeException e)
            {
                temp.delete();
                throw e;
            }

            // If the first rename fails, the target is deleted and the rename is tried again. If
            // that also fails, the temp file is removed and the call throws.
            if (!temp.renameTo(target) && !(target.delete() && temp.renameTo(target)))
            {
                temp.delete();
                throw new IOException("Cannot rename " + temp + " to " + target);
            }
        }
    }
}
