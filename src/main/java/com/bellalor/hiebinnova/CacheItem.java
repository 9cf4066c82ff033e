package com.bellalor.hiebinnova;

/**
 * One entry of the audio cache: whether the track has been downloaded, its status, the name of its
 * file in the cache directory, and the playback position (ms) stored by the player.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public Status status = Status.NONE;
    public String fileName = "";
    public int progress;

    /**
     * The shared item handed out for uris that have no entry. Do not modify it.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
