/*
 * Streams the body at the request's source uri into a sibling ".part" file, which is renamed onto
 * the target path only once the whole body is read. A request that passes validation and is not
 * already cancelled gets DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The
 * cancelled map is the only state shared between threads: onStartCommand writes it on the main
 * thread, and checkCancelled reads and clears it on the worker thread.
 */
package com.bellalor.hiebinnova;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time on the IntentService worker thread and reports by local broadcasts
 * that carry every extra of the request. CANCEL is caught in onStartCommand on the main thread, so
 * it reaches a running download between two reads and a queued one before it starts.
 */
public class FileDownloader extends IntentService
{
    /**
     * A cancel request carries EXTRA_FROM_URI and may carry EXTRA_TIMESTAMP; without a uri it is
     * ignored.
     */
    public static final String ACTION_CANCEL = "com.bellalor.hiebinnova.FileDownloader.action.CANCEL";

    /**
     * Sent once per request, after the source and target are checked and no cancel applies, before
     * connecting.
     */
    public static final String BROADCAST_DOWNLOADING = "com.bellalor.hiebinnova.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.bellalor.hiebinnova.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.bellalor.hiebinnova.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.bellalor.hiebinnova.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.bellalor.hiebinnova.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.bellalor.hiebinnova.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.bellalor.hiebinnova.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.bellalor.hiebinnova.extra.ACCEPT_HEADER";
    /**
     * A string ArrayList of media types; each is normalized by mediaType, so case and parameters
     * such as charset do not matter.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bellalor.hiebinnova.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.bellalor.hiebinnova.extra.PROGRESS_BYTES";
    /**
     * On PROGRESS this is -1 while the server gives no length; the last PROGRESS of a complete
     * download replaces -1 with the bytes read.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.bellalor.hiebinnova.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.bellalor.hiebinnova.extra.ERROR_MESSAGE";
    /**
     * On a request, the time it was made; on a cancel, the time of the cancel, where 0 or absent
     * means the moment it arrives.
     */
    public static final String EXTRA_TIMESTAMP = "com.bellalor.hiebinnova.extra.TIMESTAMP";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * A progress broadcast goes out once 64 KiB more have been read or 250 ms have passed since
     * the last one; with full 16 KiB reads on a fast link, that is every fourth read.
     */
    private static final long PROGRESS_BYTES_STEP = 64 * 1024;
    private static final long PROGRESS_INTERVAL_NS = 250L * 1000L * 1000L;

    /**
     * Cancelled uris (normalized), each with the time of its cancel request. A cancel applies to a
     * download requested at or before that time, or to one without a timestamp, and is used up by
     * the first download it stops.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if ((fromUri != null) && (fromUri.length() > 0))
            {
                // A missing time means now, so the cancel covers every request made up to its
                // arrival and any request sent without a timestamp.
                long time = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                if (time <= 0)
                {
                    time = System.currentTimeMillis();
                }
                // A second cancel for the same key replaces the earlier time; checkCancelled looks
                // up the same normalized key.
                cancelled.put(AudioItem.normalizeUri(fromUri), time);
            }
        }

        // CANCEL is queued too (and ignored by onHandleIntent), so the service stops as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True when a cancel covers this request; the cancel is then used up.
     */
    private boolean checkCancelled (String fromUri, long requestTime)
    {
        // Example: a cancel at 1000 stops a request stamped 900 or 0 and is removed; for a request
        // stamped 1100 it is removed without stopping it.
        String key = AudioItem.normalizeUri(fromUri);
        Long cancelTime = cancelled.get(key);
        if (cancelTime == null)
        {
            return false;
        }
        if ((requestTime <= 0) || (requestTime <= cancelTime))
        {
            // The two-argument remove drops the entry only if it still holds this time, so a newer
            // cancel written meanwhile by the main thread survives.
            cancelled.remove(key, cancelTime);
            return true;
        }

        // An older cancel does not apply to a newer request
        cancelled.remove(key, cancelTime);
        return false;
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        // CANCEL intents still pass through the queue; they and null intents have no work here.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        if ((fromUri == null) || (fromUri.length() == 0) || (toPath == null) || (toPath.length() == 0))
        {
            broadcastError(intent, "Missing source or destination");
            return;
        }

        // A request cancelled while still queued ends here, without DOWNLOADING or any network
        // traffic.
        if (checkCancelled(fromUri, requestTime))
        {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }

        broadcast(intent, BROADCAST_DOWNLOADING);

        File target = new File(toPath);
        // Bytes go to "<target>.part" so the target path never holds a partial file; a leftover
        // .part from an earlier run is overwritten.
        File temp = new File(target.getPath() + ".part");

        HttpURLConnection http = null;
        try
        {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);

            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if ((accept != null) && (accept.length() > 0))
            {
                connection.setRequestProperty("Accept", accept);
            }

            // Other connection kinds, such as file: urls, skip the status check and the redirect
            // setting.
            if (connection instanceof HttpURLConnection)
            {
                http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(true);

                // getResponseCode opens the connection; a 404 gives an error such as "HTTP 404 Not
                // Found: <uri>".
                int code = http.getResponseCode();
                if ((code < 200) || (code > 299))
                {
                    String message = http.getResponseMessage();
                    broadcastError(intent, "HTTP " + code + (((message != null) && (message.length() > 0)) ? " " + message : "") + ": " + fromUri);
                    return;
                }
            }

            String mimeType = mediaType(connection.getContentType());
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // With no Content-Type the check is skipped and any body is accepted.
            if ((mimeType.length() > 0) && (unacceptable != null))
            {
                for (String type : unacceptable)
                {
                    if ((type != null) && mimeType.equals(mediaType(type)))
                    {
                        broadcastError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                        return;
                    }
                }
            }

            long totalBytes = connection.getContentLengthLong(); // -1 when unknown

            // The mkdirs result is not checked; if the folder still does not exist,
            // FileOutputStream throws and the catch reports an error.
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null)
            {
                parent.mkdirs();
            }

            boolean wasCancelled = false;
            long progressBytes = 0;
            long reportedBytes = 0;
            // reportedBytes and reportedAt hold the count and time of the last PROGRESS broadcast.
            long reportedAt = System.nanoTime(); // real time, also where the system clock is simulated

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while (true)
                {
                    // Checked before each read, so a cancel takes effect after at most one more
                    // read, which may block up to the read timeout.
                    if (checkCancelled(fromUri, requestTime))
                    {
                        wasCancelled = true;
                        break;
                    }

                    n = in.read(buffer);
                    if (n < 0)
                    {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;

                    long now = System.nanoTime();
                    if ((progressBytes - reportedBytes >= PROGRESS_BYTES_STEP) || (now - reportedAt >= PROGRESS_INTERVAL_NS))
                    {
                        broadcastProgress(intent, progressBytes, totalBytes);
                        reportedBytes = progressBytes;
                        reportedAt = now;
                    }
                }
            }

            if (wasCancelled)
            {
                temp.delete();
                broadcast(intent, BROADCAST_CANCELLED);
                return;
            }

            // Sends a last PROGRESS when bytes arrived since the previous one; for example 100 KiB
            // read, last reported at 64 KiB, unknown length gives 102400 of 102400.
            if (progressBytes != reportedBytes)
            {
                broadcastProgress(intent, progressBytes, (totalBytes >= 0) ? totalBytes : progressBytes);
            }

            // A rename can fail while the target exists, so the old target is deleted and the
            // rename tried once more; if that fails too, the temp file is removed.
            if (!temp.renameTo(target) && !(target.delete() && temp.renameTo(target)))
            {
                temp.delete();
                broadcastError(intent, "Cannot write " + toPath);
                return;
            }

            broadcast(intent, BROADCAST_DOWNLOADED);
        }
        catch (IOException | RuntimeException e)
        {
            temp.delete();

            String message = e.getMessage();
            broadcastError(intent, e.getClass().getSimpleName() + (((message != null) && (message.length() > 0)) ? ": " + message : "") + " (" + fromUri + ")");
        }
        finally
        {
            // Runs on every early return as well, releasing the connection after errors, cancels
            // and success.
            if (http != null)
            {
                http.disconnect();
            }
        }
    }

    /**
     * "Text/HTML; charset=utf-8" gives "text/html"; null gives "".
     */
    private static String mediaType (String contentType)
    {
        // Only the part before the first semicolon is kept; Locale.US keeps the lowercasing
        // independent of the device language.
        if (contentType == null)
        {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
        {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    private Intent resultIntent (Intent request, String action)
    {
        // Copying every request extra lets receivers match a result to its request by uri, path or
        // timestamp. LocalBroadcastManager matches each intent category against a receiver's
        // IntentFilter, so filters must list CATEGORY_DEFAULT.
        Intent localIntent = new Intent();
        localIntent.setAction(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = request.getExtras();
        if (extras != null)
        {
            localIntent.putExtras(extras);
        }
        return localIntent;
    }

    private void broadcast (Intent request, String action)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent(request, action));
    }

    private void broadcastProgress (Intent request, long progressBytes, long totalBytes)
    {
        Intent localIntent = resultIntent(request, BROADCAST_PROGRESS);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void broadcastError (Intent request, String message)
    {
        Intent localIntent = resultIntent(request, BROADCAST_ERROR);
        // Most messages end with the source uri; a write failure names the target path instead.
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
