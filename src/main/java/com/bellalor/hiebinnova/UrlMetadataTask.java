/*
 * Reads a track's tags from the first url passed in, using MediaMetadataRetriever in
 * doInBackground. An empty or missing url, or a read that throws, gives null. onPostExecute hands
 * that result, or the tags, to the listener through deliver.
 */
package com.bellalor.hiebinnova;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a url (a remote file, or a local path).
 */
class UrlMetadataTask extends MetadataTask<String>
{
  private final MetadataTask.Listener listener;

  UrlMetadataTask(MetadataTask.Listener listener)
  {
    this.listener = listener;
  }

  @Override
  protected Object doInBackground(String... urls)
  {
    String url = (urls != null) && (urls.length > 0) ? urls[0] : null;
    if ((url == null) || (url.length() == 0))
      return null;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      // An empty header map is passed because the url can be a remote file.
      retriever.setDataSource(url, new HashMap<String, String>());
      return readTags(retriever);
    }
    catch (RuntimeException e)
    {
      return null;
    }
    finally
    {
      // Runs on every path, including both returns, so the retriever is always released.
      releaseQuietly(retriever);
    }
  }

  @Override
  protected void onPostExecute(Object result)
  {
    deliver(this.listener, result);
  }
}
