package com.bellalor.hiebinnova;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener
{
    void onStatusChanged (String fromUri, CacheItem.Status status);
}
