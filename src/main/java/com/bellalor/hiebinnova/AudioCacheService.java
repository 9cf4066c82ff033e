/*
 * Runs an Android service that keeps an in-memory map of audio items for one named cache file,
 * hands downloads, loads and saves to separate services, and follows their results through local
 * broadcasts. A static registry of maps keyed by file name lets the saver find the map to write
 * and lets loaded maps be looked up by name. The receivers update the shared state:
 * currentFileName, the loading and saving names, the change and save timestamps, and the
 * pending-download set with its active count. download raises that count and enters the
 * foreground. At zero, the service saves if changed and leaves the foreground.
 */
package com.bellalor.hiebinnova;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Process-wide maps keyed by cache file name, so a service whose intent carries only a name
     * can still reach the map. Created on the first registration and null until then, which getMap
     * treats as having no entry.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * An empty or null key is ignored. A null map removes the entry instead of being stored,
     * because ConcurrentHashMap rejects null values. A second map under a name already in use
     * replaces the first.
     */
    public static void registerMap (String key, AudioCacheMap audioCacheMap)
    {
        if ((key != null) && (key.length() > 0))
        {
            if (audioCacheMaps == null)
            {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null)
            {
                if (audioCacheMap != null)
                {
                    // Register the map

                    audioCacheMaps.put(key, audioCacheMap);
                }
                else
                {
                    // Deregister the map (make it eligible for garbage collection)

                    audioCacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the key; selectFile reads null as "not loaded yet".
     */
    public static AudioCacheMap getMap (String key)
    {
        if ((key != null) && (key.length() > 0))
        {
            if (audioCacheMaps != null)
            {
                return audioCacheMaps.get(key); // might be null
            }
        }

        return null;
    }

    /**
     * Preferences file holding one boolean per cache file name, under the key notfound_ followed
     * by the name; markNotFound writes these flags and isNotFound reads them.
     */
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";

    /**
     * True only after markNotFound has stored the flag for this name. An empty name gives false
     * without opening preferences. The name must not be null.
     */
    static boolean isNotFound (Context context, String filename)
    {
        boolean retval = false;

        if (filename.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                retval = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return retval;
    }

    /**
     * Null or empty names are skipped. apply updates the in-memory preferences at once and writes
     * to disk in the background, so a following isNotFound in the same process already sees the
     * flag.
     */
    private static void markNotFound (Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Accepted by onStartCommand without further work, like ACTION_SET_ITEM, so sending it only
     * brings the service up and runs onCreate if it was not running.
     */
    public static final String ACTION_START_SERVICE = "com.bellalor.hiebinnova.AudioCache.action.START";

    /**
     * Command actions handled by onStartCommand: load or save a cache file, set an item (a no-op
     * there), download a URI, or delete its cached file.
     */
    private static final String ACTION_LOAD_CACHE = "com.bellalor.hiebinnova.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.bellalor.hiebinnova.AudioCache.action.SAVE_CACHE";

    private static final String ACTION_SET_ITEM = "com.bellalor.hiebinnova.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.bellalor.hiebinnova.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.bellalor.hiebinnova.AudioCache.action.DELETE";

    /**
     * Extra keys must match on both sides of each intent: EXTRA_FILENAME names the cache file in
     * load and save commands and in the loader and saver results, and the download extras are put
     * into the downloader intent and read back from its broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.bellalor.hiebinnova.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.bellalor.hiebinnova.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "com.bellalor.hiebinnova.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bellalor.hiebinnova.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.bellalor.hiebinnova.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.bellalor.hiebinnova.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.bellalor.hiebinnova.extra.AUTOPLAY_INTENT";

    /**
     * EXTRA_KEY and EXTRA_PATH are put into the updater intent and read from its results.
     * EXTRA_AUDIO_CACHE_FILENAME tags each download with the cache file that was current when it
     * was requested.
     */
    private static final String EXTRA_KEY = "com.bellalor.hiebinnova.extra.KEY";
    private static final String EXTRA_PATH = "com.bellalor.hiebinnova.extra.PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bellalor.hiebinnova.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.bellalor.hiebinnova.extra.MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = "com.bellalor.hiebinnova.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.bellalor.hiebinnova.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.bellalor.hiebinnova.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.bellalor.hiebinnova.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bellalor.hiebinnova.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Broadcasts sent to clients. LOADED and SAVED carry EXTRA_FILENAME. The shared error action
     * carries EXTRA_FILE, which is empty for general errors, holds the URI for file errors, and
     * holds the message for download errors that supplied one.
     */
    public static final String BROADCAST_CACHE_LOADED = "com.bellalor.hiebinnova.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CACHE_SAVED = "com.bellalor.hiebinnova.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CACHE_ERROR = "com.bellalor.hiebinnova.AudioCache.broadcast.ERROR";

    /**
     * DOWNLOADED, DELETED and DOWNLOADING each carry EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    private static final String BROADCAST_CACHE_DOWNLOADED = "com.bellalor.hiebinnova.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_CACHE_DELETED = "com.bellalor.hiebinnova.AudioCache.broadcast.DELETED";

    /**
     * STATUS_CHANGE carries the URI in EXTRA_FILE and the status in EXTRA_STATUS. download sends
     * ALREADY_IN_CACHE when a cached item's file is still on disk.
     */
    private static final String STATUS_CHANGED_BROADCAST = "com.bellalor.hiebinnova.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ALREADY_IN_CACHE_BROADCAST = "com.bellalor.hiebinnova.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CACHE_DOWNLOADING = "com.bellalor.hiebinnova.AudioCache.broadcast.DOWNLOADING";

    /**
     * Sent for a cancelled load and for a cancelled save alike, with EXTRA_FILENAME naming the
     * cache file.
     */
    private static final String BROADCAST_CANCELLED_FILENAME = "com.bellalor.hiebinnova.AudioCache.broadcast.CANCELLED";

    private static final String EXTRA_FILE = "com.bellalor.hiebinnova.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "com.bellalor.hiebinnova.extra.ERROR_MESSAGE";

    private static final String EXTRA_STATUS = "com.bellalor.hiebinnova.extra.STATUS";

    /**
     * Result actions from the downloader, saver, loader and updater. onCreate registers one
     * receiver per group, filtering for exactly these actions.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.bellalor.hiebinnova.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.bellalor.hiebinnova.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.bellalor.hiebinnova.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.bellalor.hiebinnova.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.bellalor.hiebinnova.FileDownloader.broadcast.ERROR";

    private static final String SAVER_BROADCAST_SAVED = "com.bellalor.hiebinnova.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.bellalor.hiebinnova.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.bellalor.hiebinnova.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_BROADCAST_LOADED = "com.bellalor.hiebinnova.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.bellalor.hiebinnova.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.bellalor.hiebinnova.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.bellalor.hiebinnova.AudioCacheLoader.broadcast.ERROR";

    /**
     * Action of the intent that hands a download finished for a non-current cache file to
     * AudioCacheUpdater.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.bellalor.hiebinnova.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.bellalor.hiebinnova.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.bellalor.hiebinnova.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.bellalor.hiebinnova.AudioCacheUpdater.broadcast.ERROR";

    /**
     * On Android O and later, onCreate creates this channel. It must exist before the foreground
     * notification built with this id is posted there, or the notification is not shown.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Names the cache file whose map is in audioCacheMap; it stays empty until selectFile sets it.
     * Load and save commands without a name fall back to it, and download tags every request with
     * it.
     */
    String currentFileName = "";

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each of these holds the name of a file with a load or save in flight, or is empty.
     * startLoader refuses a second request for the loading name, and startSaver refuses both
     * names. Only the matching result broadcast, or onDestroy, clears them. pendingFileName, when
     * not empty, is loaded as soon as the running save ends.
     */
    private String loadingFileName;
    private String savingFileName;
    private String pendingFileName = "";
    /**
     * Millisecond timestamps: hasChanged compares lastChangeTime with lastSaveTime, and
     * saveStartTime holds the start of the running save until the saver reports success.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Holds the URIs whose download was sent or reported as started and has not ended. It is null
     * rather than empty; see removePendingDownload.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate. Every broadcast in this class goes through it, including those sent by
     * statusListener.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Turns a delete outcome reported by an AudioCacheMap into a DELETED broadcast or a file
     * error. Field initializers run in declaration order, so this must stay above audioCacheMap,
     * whose initializer reads it.
     */
    private AudioCacheMap.DeleteResultListener deleteResultListener = new AudioCacheMap.DeleteResultListener()
    {
        @Override
        public void onDeleteResult (String fromUri, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(fromUri, path);
            }
            else
            {
                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map. It is created at construction and replaced by selectFile and mergeAndDelete.
     * onCreate swaps in a fresh map if this one is null or AudioCacheMap.EMPTY. onDestroy sets it
     * to null, after which the API methods below return defaults.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(deleteResultListener);

    /**
     * Optional second listener; statusListener forwards each status change to it after its own
     * broadcast.
     */
    private StatusListener outerStatusListener;

    /**
     * Every status change stamps lastChangeTime, which keeps hasChanged true until a save started
     * after it succeeds. The change is then broadcast locally and passed on to outerStatusListener
     * if one is set.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged (String fromUri, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent localIntent = new Intent();
            localIntent.setAction(STATUS_CHANGED_BROADCAST);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as the enum constant's name, so a receiver rebuilds it with
            // CacheItem.Status.valueOf.
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILE, fromUri);
            localBroadcastManager.sendBroadcast(localIntent);

            if (outerStatusListener != null)
            {
                outerStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Example: a change at 1000 ms, then a save that started at 2000 ms and succeeded, gives 1000
     * > 2000, false. A further change at 2500 ms makes it true again until a later save succeeds.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName. startSaver drops the request when that name is empty or is
     * already saving or loading, and the changes then stay marked for the next attempt.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSaver(currentFileName, audioCacheMap);
        }
    }

    /**
     * Ignores a null or empty name, a null map, and a second request for the file already being
     * saved. savingFileName is cleared only by the saver's result broadcast or onDestroy. The
     * saver intent carries only the file name, so the map is registered under that name first,
     * where getMap can find it. A file being loaded is not saved: that would replace the file, or
     * the loaded map registered under its name, with the map not yet loaded; the loaded result
     * takes in the changes made meanwhile and is marked changed, so a later save writes both.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFileName) && !filename.equals(loadingFileName))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.registerMap(filename, map);

            saverIntent.putExtra(EXTRA_FILENAME, filename);
            // Set before the saver starts, so a repeat request that arrives meanwhile is refused
            // by the guard above.
            savingFileName = filename;
            // Taken before the saver runs; the saver's success handler copies it into
            // lastSaveTime.
            saveStartTime = System.currentTimeMillis();

            // Started as a foreground service so it may run while the app is in the background on
            // Android O and later; the platform then expects the saver to call startForeground
            // promptly.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        // Every bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so progress updates only change the text and bar of the same builder.
     * setOnlyAlertOnce keeps repeated notify calls silent, and setOngoing keeps the notification
     * from being swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }

        return notificationBuilder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before the receivers below are registered and before any command or status
        // change, since all of them broadcast through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating a channel whose id already exists makes no
        // duplicate, so this is harmless on each create. Low importance, with no lights, vibration
        // or badge, keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // statusListener is declared after audioCacheMap, so the field initializer cannot attach
        // it; it is attached here for the constructor-time map or the replacement.
        if ((audioCacheMap == null) || (audioCacheMap == AudioCacheMap.EMPTY))
        {
            audioCacheMap = new AudioCacheMap(deleteResultListener);
        }
        audioCacheMap.statusListener = statusListener;

        // Each receiver is registered only if not already held. onDestroy unregisters and nulls
        // it, so a recreated service registers one fresh set.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(SAVER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared here because only the saver receiver, registered just above, clears it
                // later.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(LOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            intentFilter.addAction(UPDATER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Handles the saver's outcome only for the name in savingFileName. A result for any other name
     * is ignored, so a late result from an earlier save cannot free the current slot. Every
     * outcome frees the slot and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName))
                {
                    // Set only on success, to the time the save started, so changes made while it
                    // ran still count. After a cancelled or failed save, hasChanged stays true and
                    // the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    broadcastCacheSaved(filename);

                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        // Continue with the pending load after the completed save

                        startLoader(pendingFileName); // will set loadingFileName
                        // startLoader already clears a matching pendingFileName. This line also
                        // clears it when startLoader refused the load because the same name was
                        // already loading.
                        pendingFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName))
                {
                    // Clients get the shared cancelled broadcast with the cache file name, the
                    // same action that cancelled loads use.
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        // Continue with the pending load after the cancelled save

                        startLoader(pendingFileName); // will set loadingFileName
                        pendingFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFileName))
                {
                    // A failed save is reported as the general error, with an empty EXTRA_FILE and
                    // no file name.
                    broadcastError();

                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        // Continue with the pending load after the failed save

                        startLoader(pendingFileName); // will set loadingFileName
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal load is applied only when its file is still current. A
     * result flagged EXTRA_MERGE_AND_DELETE folds another file's map into the active one. For
     * flagged results, a not-found result is recorded and an error is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0))
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    // Example: current file b and loaded file a, flagged for merge. mergeAndDelete
                    // merges b's items into a's map, makes that map the one for b, and deletes a.
                    // The change stamp then makes the next save write the merged map to b.
                    if (mergeAndDelete)
                    {
                        if (mergeAndDelete(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // Only reached while the loaded file is still the current one. A loaded
                        // result for any other file is dropped, though its load has ended.
                        selectFile(filename, true); // will merge previous content if the audio cache is not empty

                        if (filename.equals(pendingFileName))
                        {
                            pendingFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared only after selectFile. While it still holds this name, a
                        // startLoader call made inside selectFile for an unregistered map is
                        // refused instead of starting the same load again.
                        loadingFileName = "";
                    }
                    else if (filename.equals(loadingFileName))
                    {
                        loadingFileName = "";
                    }
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported and ended; a cancel for any other name is
                // ignored.
                if ((filename != null) && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(loadingFileName))
                {
                    // A missing file for the load in flight is reported as the general error,
                    // without a file name.
                    broadcastError();

                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A failed merge load is dropped without a broadcast. Only an error for the load
                // in flight is reported and ends that load.
                if (!mergeAndDelete)
                {
                    if ((filename != null) && filename.equals(loadingFileName))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is null, empty or already loading. loadingFileName
     * is set before the service starts, and a matching pendingFileName is consumed. This uses a
     * plain startService, not a foreground start.
     */
    final void startLoader (String filename)
    {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName))
        {
            // Start the audio cache loader (will broadcast result)

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;

            startService(loaderIntent);

            if (filename.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Follows AudioCacheUpdater, which records a download finished for a non-current cache file. A
     * download still in pendingDownloads ends here. One already ended by FileDownloaderReceiver,
     * because its URI was also in the active map, was removed from the set there, so it is only
     * broadcast and activeDownloads is not lowered a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null)
                        {
                            // A cancelled PendingIntent throws CanceledException. The exception is
                            // ignored, so the download is still recorded and broadcast.
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);

                        // Removed and broadcast before finishDownload, which may save and leave
                        // the foreground when this was the last active download.
                        broadcastDownloaded(key, path);

                        finishDownload();
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if (UPDATER_BROADCAST_CANCELLED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);

                // A cancelled or failed update only ends the pending download; clients get no
                // broadcast for it.
                if ((key != null) && (key.length() > 0))
                {
                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);

                        finishDownload();
                    }
                }
            }
            else if (UPDATER_BROADCAST_ERROR.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0))
                {
                    if (isPendingDownload(key))
                    {
                        removePendingDownload(key);

                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Example: two downloads sent give 2. The first to end leaves 1 and the notification stays.
     * The second reaches 0, saves if changed and stops the foreground state.
     */
    private int activeDownloads; // number of downloads in progress; the foreground state ends when it reaches zero

    /**
     * The set is created on first use. Adding a URI already present changes nothing, so the
     * DOWNLOADING report for a URI that download already added is harmless.
     */
    private void addPendingDownload (String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Drops the set once it is empty, so null is the only empty state; isPendingDownload checks
     * for null first.
     */
    private void removePendingDownload (String fromUri)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);

            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Extra calls clamp at zero instead of going negative. Every call that ends at zero runs
     * saveIfChanged and stopForeground(true), which also removes the download notification.
     */
    private void finishDownload()
    {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    final boolean isPendingDownload (String fromUri)
    {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    /**
     * Applies FileDownloader reports to the active map. A report counts when it is tagged with the
     * current cache file or its URI is already in the active map. Others are ignored, except that
     * a finished download for another cache file is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // This is the cache file that was current when download was called. It is compared
            // with currentFileName now, since selectFile may have switched files in between.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            boolean isCurrentFilename = ((filename != null) && filename.equals(currentFileName));

            // The five checks are separate ifs, but an intent has one action, so at most one
            // branch runs.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // A report tagged with the current file is handled even if the map does not
                    // hold the URI yet.
                    if (isCurrentFilename || audioCacheMap.containsKey(fromUri))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Add this download to the pending list

                        addPendingDownload(fromUri);

                        // Broadcast downloading

                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_CACHE_DOWNLOADING);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        localIntent.putExtra(EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean proceed = false;

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentFilename || audioCacheMap.containsKey(fromUri))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        audioCacheMap.setCached(fromUri, true);

                        audioCacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null)
                            {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        // Example: a download for the current file always finishes here. One for
                        // another cache file whose URI is also in this map finishes here only if
                        // still pending. The updater's later result then finds it gone and does
                        // not finish it twice.
                        proceed = isCurrentFilename || isPendingDownload(fromUri);

                        removePendingDownload(fromUri);  // could cause isPendingDownload(fromUri) to become false

                        broadcastDownloaded(fromUri, path);

                        if (proceed)
                        {
                            finishDownload();
                        }
                    }

                    if (!isCurrentFilename)
                    {
                        // The download was requested for another audio cache file: let the updater record it there

                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The tag, the URI and a target path are all needed. Without any one of
                        // them the updater is not started, and a still-pending download stays
                        // pending.
                        if ((filename != null) && !filename.isEmpty())
                        {
                            if ((fromUri != null) && !fromUri.isEmpty())
                            {
                                if ((path != null) && !path.isEmpty())
                                {
                                    Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null)
                                    {
                                        updaterIntent.putExtras(intent.getExtras()); // add the information from the original intent in order to retrieve it later
                                    }

                                    // Set after copying the original extras, so these values
                                    // replace any under the same keys.
                                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                    updaterIntent.putExtra(EXTRA_KEY, fromUri);
                                    updaterIntent.putExtra(EXTRA_PATH, path);

                                    // Foreground start, as for the saver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentFilename || audioCacheMap.containsKey(fromUri))
                    {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Shows only the last path segment, for example a.mp3 for
                        // /files/cache/a.mp3, and empty text when the report has no path.
                        String statusText = (path != null) ? fileNameOf(path) : "";

                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(statusText)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        // This uses the same id as the startForeground call in download, so the
                        // foreground notification updates in place rather than a second one
                        // appearing.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentFilename || audioCacheMap.containsKey(fromUri))
                    {
                        // Set the new status

                        audioCacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Only a download for the current file, or one still pending, is finished
                        // here; this mirrors the DOWNLOADED case.
                        if (isCurrentFilename || isPendingDownload(fromUri))
                        {
                            removePendingDownload(fromUri);

                            finishDownload();
                        }
                    }
                }
            }

            if (DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentFilename || audioCacheMap.containsKey(fromUri))
                    {
                        // Set the new status

                        audioCacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // Broadcast an error

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader is sent in EXTRA_FILE. Without one, the
                        // general error with an empty EXTRA_FILE is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_CACHE_ERROR);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if (isCurrentFilename || isPendingDownload(fromUri))
                        {
                            removePendingDownload(fromUri);

                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: /data/a/b.mp3 gives b.mp3. C:\a\b.mp3 has no slash, so the backslash is used and it
     * also gives b.mp3. A bare b.mp3 is returned as is, and a path ending in a separator gives an
     * empty string.
     */
    private static String fileNameOf (String path)
    {
        if (path == null)
        {
            return "";
        }
        else
        {
            int pos = path.lastIndexOf('/');
            if (pos < 0)
            {
                pos = path.lastIndexOf('\\');
            }
            if (pos >= 0)
            {
                path = path.substring(pos + 1);
            }

            return path;
        }
    }

    /**
     * Only delegates to Service; nothing is released here.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Order matters. The receivers go first, and savingFileName and loadingFileName are cleared
     * with them, so the closing saveIfChanged can start even if a save or load of the current file
     * was still running. startSaver registers the map under its name, so the saver can still reach
     * it after this service drops its reference.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Deregister listeners etc

        if (audioCacheMap != null)
        {
            // Detached so later status changes or delete results on this map no longer broadcast
            // through the destroyed service.
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteResultListener = null;
        }
        audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again while
        // the service still runs.
        return true;
    }

    /**
     * Dispatches on the action; the intent and its action must not be null. START_NOT_STICKY means
     * the system does not recreate the service after its process is killed unless start intents
     * are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        // Both actions only make sure the service is running.
        if (action.equals(ACTION_START_SERVICE) || action.equals(ACTION_SET_ITEM))
        {
            // Nothing to do
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // When neither name is set, filename stays null or empty and startLoader ignores it.
            if ((filename == null) || (filename.length() == 0)) // use the current file name if there is no filename specified
            {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                {
                    filename = currentFileName;
                }
            }

            startLoader(filename);
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if ((filename == null) || (filename.length() == 0)) // use the current file name if there is no filename specified
            {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                {
                    filename = currentFileName;
                }
            }

            // With onlyIfChanged, the save runs only if something changed since the last
            // successful save. hasChanged tracks the service as a whole, not each file.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanged || hasChanged())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // overwrite only forces a new download of an item already cached; the downloader
            // itself is always told not to overwrite.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);

            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // The boolean result is dropped here; clients learn the outcome only through
            // broadcasts.
            delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Shorthand with no overwrite and no autoplay.
     */
    @Override
    public boolean download (String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is found cached on disk, or has been sent to
     * the downloader. Returns false when a download is needed while offline, when the map is gone,
     * or for a null or empty URI. A cached item whose file has vanished is downloaded again.
     */
    @Override
    public boolean download (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean proceed = isPendingDownload(fromUri);
        if (!proceed)
        {
            // Download a file

            // Send the file to be downloaded

            if ((audioCacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
            {
                if (overwrite || !audioCacheMap.isCached(fromUri))
                {
                    proceed = true;
                }
                else
                {
                    // new File throws NullPointerException on a null path, so this relies on
                    // getPath returning a path for every cached item.
                    String path = audioCacheMap.getPath(fromUri);

                    File f = new File(path);

                    if (!f.exists())
                    {
                        proceed = true;
                    }
                    else
                    {
                        // Set the status to be ready (just in case it isn't)

                        audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        // Broadcast the already-in-cache intent

                        Intent localIntent = new Intent();
                        localIntent.setAction(ALREADY_IN_CACHE_BROADCAST);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        localIntent.putExtra(EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(localIntent);

                        return true;
                    }
                }

                if (proceed)
                {
                    // Checked only when a download is needed, so an already cached file is
                    // reported even while offline.
                    if (ConnectivityChecker.isConnected())
                    {
                        // Set the status to be queued

                        audioCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                        // Make an output directory if there isn't one already

                        File outputDirectory = new File(audioCacheMap.getDirectory());
                        outputDirectory.mkdirs();

                        // Determine the name of the output file

                        String toFilename = audioCacheMap.makeFilename(fromUri);

                        // Create the entry in the map

                        audioCacheMap.setFilename(fromUri, toFilename);

                        // Download the file

                        Intent downloadIntent = new Intent(this, FileDownloader.class);

                        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        // Read after setFilename, so the path reflects the entry just recorded.
                        String toPath = audioCacheMap.getPath(fromUri);
                        downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
                        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // Tags the download with the file current now. FileDownloaderReceiver
                        // compares this tag with currentFileName when the reports arrive.
                        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                        if (autoplayIntent != null)
                        {
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }

                        downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                        // Display a notification to indicate that a download is in progress (only
                        // for a download that is sent, which finishDownload ends)

                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText("")
                                        .build();

                        // Counted before entering the foreground, so the matching finishDownload
                        // can bring the count back to zero and stop the foreground state.
                        activeDownloads++; // add this download

                        // Enters the foreground with the same notification id that the progress
                        // updates reuse.
                        startForeground(R.id.audio_download_notification, notification);

                        startService(downloadIntent);

                        addPendingDownload(fromUri);

                        proceed = true;
                    }
                    else
                    {
                        // Offline: nothing is queued, and the item's status is left as it was.
                        return false;
                    }
                }
            }
        }

        return proceed;
    }

    /**
     * Returns true when the device is connected and the map holds the URI as cached. This holds
     * whether or not a file was found or its deletion has finished. The deletion outcome arrives
     * later as DELETED or as a file error. An item marked cached whose file is missing is reset at
     * once, with no broadcast.
     */
    @Override
    public boolean delete (String fromUri)
    {
        boolean result = false;

        if ((audioCacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            if (ConnectivityChecker.isConnected())
            {
                // Delete the file in the cache

                if (audioCacheMap.isCached(fromUri))
                {
                    String path = audioCacheMap.getPath(fromUri);
                    if ((path != null) && (path.length() > 0))
                    {
                        File f = new File(path);

                        if (f.exists())
                        {
                            FileDeleteTask fileDeleteTask =
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
                                            {
                                                @Override
                                                public void onResult (boolean result)
                                                {
                                                    if (result)
                                                    {
                                                        // Only a successful delete clears the cached flag
                                                        // and resets the status to READY; after a failure
                                                        // the item keeps both.
                                                        audioCacheMap.setCached(fromUri, false);

                                                        audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                                        broadcastDeleted(fromUri, path);
                                                    }
                                                    else
                                                    {
                                                        broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                                                    }
                                                }
                                            });

                            fileDeleteTask.execute(path);
                        }
                        else
                        {
                            // Clear the "audio-cache" item immediately if the file does not exist

                            audioCacheMap.setCached(fromUri, false);

                            audioCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * These AudioCacheApi methods delegate to the active map. Once onDestroy has cleared it, they
     * return an empty item, false or an empty path, or do nothing.
     */
    @Override
    public CacheItem getItem (String fromUri)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.getItem(fromUri);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean containsKey (String fromUri)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.containsKey(fromUri);
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isCached (String fromUri)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.isCached(fromUri);
        }
        else
        {
            return false;
        }
    }

    @Override
    public String getPath (String fromUri)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.getPath(fromUri);
        }
        else
        {
            return "";
        }
    }

    @Override
    public void setProgress (String fromUri, int status)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setProgress(fromUri, status);
        }
    }

    @Override
    public void setCached (String fromUri, boolean flag)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setCached(fromUri, flag);
        }
    }

    @Override
    public void setStatus (String fromUri, CacheItem.Status status)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Makes the map registered under filename the active one. With no registered map, a new empty
     * map is registered and a load started, and the previous map's items are not carried over.
     * With a registered map, the listeners move onto it. If mergePrevious is set and the map
     * differs, the previous items are merged in. In both cases currentFileName changes last, and
     * the previous map is not saved here.
     */
    final void selectFile(String filename, boolean mergePrevious)
    {
        AudioCacheMap localAudioCacheMap = getMap(filename);
        if (localAudioCacheMap == null)
        {
            // The audio cache has not yet been loaded: start with a new audio cache

            audioCacheMap = new AudioCacheMap(deleteResultListener);
            // Registered before startLoader, so a second selectFile for the same name finds this
            // map instead of creating another.
            audioCacheMap.statusListener = statusListener;

            // Remember the empty map

            AudioCacheService.registerMap(filename, audioCacheMap);

            // Load it

            startLoader(filename);
        }
        else
        {
            // Use an existing remembered in-memory map that has already been loaded

            localAudioCacheMap.deleteResultListener = deleteResultListener;
            // Listeners are reattached because onDestroy clears them on the map it held, and that
            // map may still be in the registry.
            localAudioCacheMap.statusListener = statusListener;

            if (mergePrevious && (audioCacheMap != null) && (localAudioCacheMap != audioCacheMap))
            {
                // Merge the current cache content into the remembered audio cache

                localAudioCacheMap.merge(audioCacheMap);
            }

            audioCacheMap = localAudioCacheMap;
        }

        currentFileName = filename;
    }

    /**
     * Folds the map loaded for another file into the active one and retires that file. For the
     * current name, or when no map is registered under the name, it returns false and changes
     * nothing. Otherwise the loaded map, with the active items merged in, becomes the active map
     * and the entry for currentFileName. The file is deleted from the app's private files
     * directory, marked not found, and removed from the registry.
     */
    private boolean mergeAndDelete (String filename)
    {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName))
        {
            AudioCacheMap localAudioCacheMap = getMap(filename);
            if (localAudioCacheMap != null)
            {
                localAudioCacheMap.deleteResultListener = deleteResultListener;
                localAudioCacheMap.statusListener = statusListener;

                if ((localAudioCacheMap != audioCacheMap) && (audioCacheMap != null))
                {
                    localAudioCacheMap.merge(audioCacheMap);
                }

                audioCacheMap = localAudioCacheMap;

                // Replaces the entry for the current name, so a later selectFile of it finds the
                // merged map. An empty currentFileName leaves the registry unchanged.
                AudioCacheService.registerMap(currentFileName, audioCacheMap);

                File cacheFile = getFileStreamPath(filename);
                String filePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists())
                {
                    FileDeleteTask fileDeleteTask =
                            new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult (boolean result)
                                        {
                                            // The result is ignored: this is just a clean-up
                                        }
                                    });

                    fileDeleteTask.execute(filePath);
                }

                // Set whether or not the file existed, and without waiting for the delete to
                // finish.
                markNotFound(this, filename);

                if (audioCacheMaps != null)
                {
                    audioCacheMaps.remove(filename); // allow to be garbage collected
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Sent only when the save that succeeded was for the name in savingFileName.
     */
    private void broadcastCacheSaved (String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CACHE_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * General error with an empty EXTRA_FILE, used for failed saves and loads and for download
     * errors that have no message.
     */
    final void broadcastError()
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CACHE_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded (String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CACHE_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used for both loads and saves; the broadcast does not say which one was cancelled.
     */
    final void broadcastCancelled (String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED_FILENAME);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded (String fromUri, String toPath)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CACHE_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted (String fromUri, String toPath)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CACHE_DELETED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Uses the same action as broadcastError, adding the URI in EXTRA_FILE and the message in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastFileError (String fromUri, String errorMessage)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CACHE_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localIntent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The file of that name in the audio cache's directory.
     */
    final String getCachedFilePath (String fileName)
    {
        return new File(audioCacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * Same guards as startSaver: ignored for an empty name or one already saving or loading. It
     * writes the active map under the given name, whichever file is current.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, audioCacheMap);
    }
}
