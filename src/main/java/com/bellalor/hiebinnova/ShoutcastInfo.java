package com.bellalor.hiebinnova;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's status as its SHOUTcast (v1) server reports it on /7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
class ShoutcastInfo
{
  private static final ShoutcastInfo NONE = new ShoutcastInfo();
  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern TAG = Pattern.compile("<[^>]*>");

  public int status;
  public int currentListeners;
  public int listenerCapacity;
  public int peakListeners;
  public int maxListeners;
  public int uniqueListeners;
  public int bitrate;
  private String streamTitle = "";

  /**
   * The one instance meaning "no station data"; callers compare it by identity.
   */
  static ShoutcastInfo none()
  {
    return NONE;
  }

  String getStreamTitle()
  {
    return this.streamTitle == null ? "" : this.streamTitle;
  }

  /**
   * Reads a /7.html page. Gives null when the body is not six numbers followed by the song title
   * (which may itself hold commas).
   */
  static ShoutcastInfo parse(String body)
  {
    if (body == null)
      return null;
    Matcher matcher = BODY.matcher(body);
    String text = matcher.find() ? matcher.group(1) : body;
    text = TAG.matcher(text).replaceAll("").trim();
    String[] fields = text.split(",", 7);
    if (fields.length < 6)
      return null;
    int[] numbers = new int[6];
    try
    {
      for (int i = 0; i < 6; i++)
        numbers[i] = Integer.parseInt(fields[i].trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
    ShoutcastInfo info = new ShoutcastInfo();
    info.currentListeners = numbers[0];
    info.status = numbers[1];
    info.peakListeners = numbers[2];
    info.maxListeners = numbers[3];
    info.listenerCapacity = numbers[3];
    info.uniqueListeners = numbers[4];
    info.bitrate = numbers[5];
    info.streamTitle = fields.length > 6 ? fields[6].trim() : "";
    return info;
  }
}
