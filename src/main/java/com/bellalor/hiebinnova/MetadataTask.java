package com.bellalor.hiebinnova;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The background task behind the track info dialog. The activity holds any of its kinds as one
 * raw MetadataTask so that it can cancel it. A result reaches the caller in onPostExecute, on the
 * main thread, and never after cancel.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object>
{
  interface Listener
  {
    void onMetadataLoaded(String title, String album, String artist, String year);
  }

  /**
   * Reads title, album, artist and year from a retriever whose data source is set. A missing tag
   * gives "".
   */
  static String[] readTags(MediaMetadataRetriever retriever)
  {
    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    if ((artist == null) || (artist.length() == 0))
      artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
    return new String[] { nonNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)),
        nonNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)), nonNull(artist),
        nonNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)) };
  }

  /**
   * Frees the retriever; a failure to release does not matter once the tags are read.
   */
  static void releaseQuietly(MediaMetadataRetriever retriever)
  {
    try
    {
      retriever.release();
    }
    catch (Exception e)
    {
      // Nothing more to free.
    }
  }

  /**
   * Hands tags from readTags (title, album, artist, year) to the listener; anything else gives
   * empty strings.
   */
  static void deliver(Listener listener, Object result)
  {
    if (listener == null)
      return;
    String[] tags = (result instanceof String[]) && (((String[]) result).length == 4) ? (String[]) result : new String[] { "", "", "", "" };
    listener.onMetadataLoaded(nonNull(tags[0]), nonNull(tags[1]), nonNull(tags[2]), nonNull(tags[3]));
  }

  static String nonNull(String value)
  {
    return value == null ? "" : value;
  }
}
