package com.bellalor.hiebinnova;

/**
 * The tags of one track shown in the track info dialog.
 */
class TrackInfo
{
  public String artist;
  public String album;
  public String year;
}
