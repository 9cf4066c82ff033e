package com.bellalor.hiebinnova;

/**
 * Receives a track's tags once they are read; info is null when there are none.
 */
interface TrackInfoCallback
{
  void onTrackInfoLoaded(TrackInfo info);
}
