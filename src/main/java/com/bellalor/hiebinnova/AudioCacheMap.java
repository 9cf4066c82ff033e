package com.bellalor.hiebinnova;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per track uri. Keys are normalized with AudioItem.normalizeUri, so
 * a uri with or without a trailing slash names the same entry. Changes are made under the map's
 * lock, because loaders and savers use the map on worker threads; listeners are called outside it.
 */
public class AudioCacheMap
{
    public interface DeleteResultListener
    {
        void onDeleteResult (String fromUri, String path, boolean deleted);
    }

    /**
     * Placeholder for "no map"; never used as a live map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String CACHE_FOLDER = "Android/data/com.bellalor.hiebinnova/audio_cache";

    private static final String KEY_URI = "uri";
    private static final String KEY_DOWNLOADED = "downloaded";
    private static final String KEY_STATUS = "status";
    private static final String KEY_FILE_NAME = "fileName";
    private static final String KEY_PROGRESS = "progress";

    public volatile StatusListener statusListener;
    public volatile DeleteResultListener deleteResultListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap (DeleteResultListener deleteResultListener)
    {
        this.deleteResultListener = deleteResultListener;
    }

    private static String keyOf (String uri)
    {
        return AudioItem.normalizeUri(uri);
    }

    /**
     * The entry for uri, created when absent. Callers hold the lock.
     */
    private CacheItem obtain (String uri)
    {
        String key = keyOf(uri);
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copyOf (CacheItem source)
    {
        CacheItem item = new CacheItem();
        item.downloaded = source.downloaded;
        item.status = (source.status != null) ? source.status : CacheItem.Status.NONE;
        item.fileName = (source.fileName != null) ? source.fileName : "";
        item.progress = source.progress;
        return item;
    }

    public boolean containsKey (String uri)
    {
        return (uri != null) && items.containsKey(keyOf(uri));
    }

    /**
     * The entry for uri, or the shared CacheItem.empty() when there is none.
     */
    public CacheItem getItem (String uri)
    {
        CacheItem item = (uri != null) ? items.get(keyOf(uri)) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus (String uri)
    {
        CacheItem.Status status = getItem(uri).status;
        return (status != null) ? status : CacheItem.Status.NONE;
    }

    /**
     * Sets the status, creating the entry when absent. statusListener hears only of real changes.
     */
    public void setStatus (String uri, CacheItem.Status status)
    {
        if (uri == null)
        {
            return;
        }
        if (status == null)
        {
            status = CacheItem.Status.NONE;
        }

        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtain(uri);
            changed = (item.status != status);
            item.status = status;
        }

        StatusListener listener = statusListener;
        if (changed && (listener != null))
        {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Marks the entry downloaded or not. An absent entry is created only to mark it downloaded.
     */
    public void setCached (String uri, boolean flag)
    {
        if (uri == null)
        {
            return;
        }

        synchronized (this)
        {
            if (flag || containsKey(uri))
            {
                obtain(uri).downloaded = flag;
            }
        }
    }

    public boolean isCached (String uri)
    {
        return getItem(uri).downloaded;
    }

    /**
     * The full path of the entry's file, or "" when it has no file name.
     */
    public String getPath (String uri)
    {
        String fileName = getItem(uri).fileName;
        if ((fileName == null) || (fileName.length() == 0))
        {
            return "";
        }
        return getDirectory() + "/" + fileName;
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    /**
     * A safe file name taken from the last path segment of uri (letters, digits, '.', '-' and '_';
     * anything else becomes '_'), made unique among the file names of the other entries by adding
     * -1, -2 ... before the extension.
     */
    public String makeFilename (String uri)
    {
        String segment = (uri != null) ? Uri.parse(uri.trim()).getLastPathSegment() : null;
        String name = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "") : "";
        if (name.length() == 0)
        {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        String ownKey = keyOf(uri);
        synchronized (this)
        {
            String candidate = name;
            for (int n = 1; isNameTaken(candidate, ownKey); n++)
            {
                candidate = base + "-" + n + extension;
            }
            return candidate;
        }
    }

    private boolean isNameTaken (String fileName, String ownKey)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(ownKey) && fileName.equalsIgnoreCase(entry.getValue().fileName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the entry's file name, creating the entry when absent. When the entry had another file
     * that exists on disk, that file is deleted and the outcome reported to deleteResultListener;
     * the entry is then no longer marked downloaded.
     */
    public void setFilename (String uri, String fileName)
    {
        if (uri == null)
        {
            return;
        }
        if (fileName == null)
        {
            fileName = "";
        }

        String oldPath = null;
        synchronized (this)
        {
            CacheItem item = obtain(uri);
            String oldName = item.fileName;
            if ((oldName != null) && (oldName.length() > 0) && !oldName.equals(fileName))
            {
                oldPath = getDirectory() + "/" + oldName;
                item.downloaded = false;
            }
            item.fileName = fileName;
        }

        if (oldPath != null)
        {
            File oldFile = new File(oldPath);
            if (oldFile.exists())
            {
                boolean deleted = oldFile.delete();

                DeleteResultListener listener = deleteResultListener;
                if (listener != null)
                {
                    listener.onDeleteResult(uri, oldPath, deleted);
                }
            }
        }
    }

    /**
     * Stores the playback position (ms), creating the entry when absent.
     */
    public void setProgress (String uri, int ms)
    {
        if (uri == null)
        {
            return;
        }

        synchronized (this)
        {
            obtain(uri).progress = ms;
        }
    }

    /**
     * Adds the entries of other that this map lacks. For an entry both hold, other's wins only when
     * it is downloaded and this one is not.
     */
    public void merge (AudioCacheMap other)
    {
        if ((other == null) || (other == this))
        {
            return;
        }

        Map<String, CacheItem> copies = new java.util.HashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }

        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                if ((mine == null) || (!mine.downloaded && entry.getValue().downloaded))
                {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads a map written by write. Empty content gives an empty map.
     */
    public static AudioCacheMap read (InputStream in) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1)
        {
            buffer.write(chunk, 0, n);
        }

        AudioCacheMap map = new AudioCacheMap(null);

        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.length() == 0)
        {
            return map;
        }

        try
        {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.optJSONObject(i);
                if (object == null)
                {
                    continue;
                }
                String uri = object.optString(KEY_URI, "");
                if (uri.length() == 0)
                {
                    continue;
                }

                CacheItem item = new CacheItem();
                item.downloaded = object.optBoolean(KEY_DOWNLOADED, false);
                try
                {
                    item.status = CacheItem.Status.valueOf(object.optString(KEY_STATUS, "NONE"));
                }
                catch (IllegalArgumentException e)
                {
                    item.status = CacheItem.Status.NONE;
                }
                item.fileName = object.optString(KEY_FILE_NAME, "");
                item.progress = object.optInt(KEY_PROGRESS, 0);

                map.items.put(keyOf(uri), item);
            }
        }
        catch (JSONException e)
        {
            throw new IOException("Malformed audio cache: " + e.getMessage(), e);
        }

        return map;
    }

    /**
     * Writes the map as a JSON array, one object per entry. The stream is flushed, not closed.
     */
    public void write (OutputStream out) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            synchronized (this)
            {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put(KEY_URI, entry.getKey());
                    object.put(KEY_DOWNLOADED, item.downloaded);
                    object.put(KEY_STATUS, ((item.status != null) ? item.status : CacheItem.Status.NONE).name());
                    object.put(KEY_FILE_NAME, (item.fileName != null) ? item.fileName : "");
                    object.put(KEY_PROGRESS, item.progress);
                    array.put(object);
                }
            }
        }
        catch (JSONException e)
        {
            throw new IOException("Cannot encode audio cache: " + e.getMessage(), e);
        }

        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
