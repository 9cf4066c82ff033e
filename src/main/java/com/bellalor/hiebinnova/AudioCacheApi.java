package com.bellalor.hiebinnova;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloads, deletions and the per-uri cache entries.
 */
public interface AudioCacheApi
{
    boolean download (String fromUri);

    boolean download (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete (String fromUri);

    CacheItem getItem (String fromUri);

    boolean containsKey (String fromUri);

    boolean isCached (String fromUri);

    String getPath (String fromUri);

    void setProgress (String fromUri, int status);

    void setCached (String fromUri, boolean flag);

    void setStatus (String fromUri, CacheItem.Status status);
}
