/*
 * Runs MediaMetadataRetriever over an asset descriptor in doInBackground and hands the result, or
 * null on any failure, to the listener in onPostExecute.
 */
package com.bellalor.hiebinnova;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets. The descriptor is closed once read.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
  private final MetadataTask.Listener listener;

  AssetMetadataTask(MetadataTask.Listener listener)
  {
    this.listener = listener;
  }

  @Override
  protected Object doInBackground(AssetFileDescriptor... descriptors)
  {
    // Only the first descriptor is read; none gives a null result.
    AssetFileDescriptor descriptor = (descriptors != null) && (descriptors.length > 0) ? descriptors[0] : null;
    if (descriptor == null)
      return null;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      return readTags(retriever);
    }
    catch (RuntimeException e)
    {
      // A descriptor the retriever cannot read yields null instead of failing the task.
      return null;
    }
    finally
    {
      // This runs on success and failure alike, so the retriever and descriptor are freed either
      // way.
      releaseQuietly(retriever);
      try
      {
        descriptor.close();
      }
      catch (IOException | RuntimeException e)
      {
        // Nothing more to free.
      }
    }
  }

  @Override
  protected void onPostExecute(Object result)
  {
    deliver(this.listener, result);
  }
}
