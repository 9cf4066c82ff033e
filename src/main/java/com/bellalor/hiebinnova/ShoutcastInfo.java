package com.bellalor.hiebinnova;

import java.util.Locale;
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
    info.streamTitle = fields.length > 6 ? decodeEntities(fields[6]).trim() : "";
    return info;
  }

  /**
   * Turns the character references a server may put in the song title back into characters.
   */
  private static String decodeEntities(String text)
  {
    if (text.indexOf('&') < 0)
      return text;
    StringBuilder result = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length())
    {
      char c = text.charAt(i);
      int end = c == '&' ? text.indexOf(';', i) : -1;
      if ((end > i + 1) && (end - i <= 10))
      {
        String name = text.substring(i + 1, end).toLowerCase(Locale.US);
        String replacement = null;
        if (name.equals("amp"))
          replacement = "&";
        else if (name.equals("lt"))
          replacement = "<";
        else if (name.equals("gt"))
          replacement = ">";
        else if (name.equals("quot"))
          replacement = "\"";
        else if (name.equals("apos"))
          replacement = "'";
        else if (name.startsWith("#"))
        {
          try
          {
            int code = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
            if (Character.isValidCodePoint(code))
              replacement = new String(Character.toChars(code));
          }
          catch (NumberFormatException e)
          {
            // Not a character reference: kept as it stands.
          }
        }
        if (replacement != null)
        {
          result.append(replacement);
          i = end + 1;
          continue;
        }
      }
      result.append(c);
      i++;
    }
    return result.toString();
  }
}
