package com.bellalor.hiebinnova;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track names a file in the playlist's asset folder; any other
 * uri is played, downloaded or shared as it stands.
 */
public class AudioItem implements Parcelable
{
  /**
   * What a track entry is, named in the track_types array as "file", "live", "m3u" or "pls".
   */
  public enum Type
  {
    FILE, LIVE, M3U, PLS;

    public static Type fromName(String name)
    {
      for (Type type : values())
        if (type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
          return type;
      return FILE;
    }

    public boolean isLiveStream()
    {
      return this != FILE;
    }

    public boolean isPlaylistFile()
    {
      return (this == M3U) || (this == PLS);
    }
  }

  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

  public String uri;
  public String title;
  public String description;
  public String artist = "";
  public String album = "";
  public String year = "";
  public Type type;

  public AudioItem(String uri, String title, String description, Type type)
  {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty()
  {
    return EMPTY;
  }

  public static boolean same(AudioItem a, AudioItem b)
  {
    return (a == b) || ((a != null) && a.equals(b));
  }

  /**
   * Trims the uri and drops a trailing slash, so "http://a/b/" and "http://a/b" are one track.
   */
  public static String normalizeUri(String uri)
  {
    if (uri == null)
      return "";
    String result = uri.trim();
    while (result.endsWith("/"))
      result = result.substring(0, result.length() - 1);
    return result;
  }

  private boolean isWebUrl()
  {
    String lower = uri == null ? "" : uri.toLowerCase();
    return lower.startsWith("http://") || lower.startsWith("https://");
  }

  /**
   * An asset track has no scheme: it is a path inside the playlist's asset folder.
   */
  public boolean isAsset()
  {
    return (uri != null) && (uri.length() > 0) && !uri.contains(":");
  }

  public boolean isDownloadable()
  {
    return isWebUrl();
  }

  public boolean isShareableUrl()
  {
    return isWebUrl();
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (!(other instanceof AudioItem))
      return false;
    AudioItem item = (AudioItem) other;
    return ObjectUtil.equal(uri, item.uri) && ObjectUtil.equal(title, item.title) && ObjectUtil.equal(description, item.description)
        && ObjectUtil.equal(artist, item.artist) && ObjectUtil.equal(album, item.album) && ObjectUtil.equal(year, item.year)
        && (type == item.type);
  }

  @Override
  public int hashCode()
  {
    return uri == null ? 0 : uri.hashCode();
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
