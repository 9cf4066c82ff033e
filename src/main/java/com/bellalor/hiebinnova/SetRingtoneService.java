package com.bellalor.hiebinnova;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (from the assets, the
 * downloaded copy, or the web) to the shared folder of that sound type, adds it to MediaStore, sets
 * it as the default, and reports by a local broadcast.
 */
public class SetRingtoneService extends IntentService
{
  private static final String PREFIX = "com.bellalor.hiebinnova.SetRingtoneService";
  private static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
  private static final String EXTRA_RINGTONE_URI = PREFIX + ".RINGTONE_URI";
  private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".ERROR_MESSAGE";
  private static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
  private static final String BROADCAST_ERROR = PREFIX + ".ERROR";

  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
  private static final int TIMEOUT_MILLIS = 15000;
  private static final int MAX_REDIRECTS = 5;

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    try
    {
      if ((item == null) || (item.uri == null) || (item.uri.length() == 0))
        throw new IOException("No track to set");
      String directoryType = directoryFor(type);
      if (directoryType == null)
        throw new IOException("Unknown sound type " + type);
      File directory = Environment.getExternalStoragePublicDirectory(directoryType);
      if ((directory == null) || ((!directory.isDirectory()) && (!directory.mkdirs())))
        throw new IOException("Cannot create " + directory);
      File target = new File(directory, fileNameOf(item.uri));
      copyTrack(item, folder, target);
      Uri contentUri = addToMediaStore(item, type, target);
      RingtoneManager.setActualDefaultRingtoneUri(this, type, contentUri);
      Intent result = newBroadcast(BROADCAST_RINGTONE_SET, item, type);
      result.putExtra(EXTRA_RINGTONE_URI, contentUri);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
    catch (Exception e)
    {
      Intent error = newBroadcast(BROADCAST_ERROR, item, type);
      String message = e.getMessage();
      error.putExtra(EXTRA_ERROR_MESSAGE, (message != null) && (message.length() > 0) ? message : e.toString());
      LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
  }

  private static Intent newBroadcast(String action, AudioItem item, int type)
  {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (item != null)
      intent.putExtra(EXTRA_AUDIO_ITEM, item);
    intent.putExtra(EXTRA_RINGTONE_TYPE, type);
    return intent;
  }

  private static String directoryFor(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return Environment.DIRECTORY_RINGTONES;
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        return null;
    }
  }

  /**
   * The uri's last path segment, made safe as a file name.
   */
  private static String fileNameOf(String uri)
  {
    String name = Uri.parse(uri).getLastPathSegment();
    if (name == null)
      name = "";
    name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
    if ((name.length() == 0) || (name.equals(".")) || (name.equals("..")))
      name = "sound";
    return name;
  }

  /**
   * Copies the track to target: an asset from the playlist's folder, else the downloaded copy
   * when the audio cache has one, else the uri downloaded. A partial file is removed on failure.
   */
  private void copyTrack(AudioItem item, String folder, File target) throws IOException
  {
    InputStream in;
    HttpURLConnection connection = null;
    if (item.isAsset())
    {
      String path = (folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri;
      in = getAssets().open(path);
    }
    else
    {
      File cached = cachedFile(item.uri);
      if (cached != null)
      {
        if (cached.getCanonicalPath().equals(target.getCanonicalPath()))
          return;
        in = new FileInputStream(cached);
      }
      else
      {
        connection = open(item.uri);
        in = connection.getInputStream();
      }
    }
    boolean copied = false;
    try
    {
      OutputStream out = new FileOutputStream(target);
      try
      {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
          out.write(buffer, 0, count);
      }
      finally
      {
        out.close();
      }
      copied = true;
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (IOException e)
      {
        // The copy is what matters.
      }
      if (connection != null)
        connection.disconnect();
      if (!copied)
        target.delete();
    }
  }

  /**
   * The downloaded copy of uri in the player's audio cache, or null.
   */
  private static File cachedFile(String uri)
  {
    AudioCacheMap map = AudioCacheService.getMap(AUDIO_CACHE_FILENAME);
    if ((map == null) || (!map.isCached(uri)))
      return null;
    String path = map.getPath(uri);
    if ((path == null) || (path.length() == 0))
      return null;
    File file = new File(path);
    return file.isFile() ? file : null;
  }

  /**
   * Opens a GET of uri, following redirects (also between http and https); throws unless the
   * server answers with success.
   */
  private static HttpURLConnection open(String uri) throws IOException
  {
    URL url = new URL(uri);
    for (int redirects = 0; ; redirects++)
    {
      String protocol = url.getProtocol().toLowerCase(Locale.US);
      if ((!"http".equals(protocol)) && (!"https".equals(protocol)))
        throw new IOException("Cannot download " + url);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setInstanceFollowRedirects(false);
      int code = connection.getResponseCode();
      if ((code >= 300) && (code < 400) && (code != 304))
      {
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if ((location == null) || (redirects >= MAX_REDIRECTS))
          throw new IOException("HTTP " + code + " for " + url);
        url = new URL(url, location);
        continue;
      }
      if ((code < 200) || (code >= 300))
      {
        connection.disconnect();
        throw new IOException("HTTP " + code + " for " + url);
      }
      return connection;
    }
  }

  /**
   * Adds target to MediaStore as a sound of the given type, replacing an earlier row for the same
   * file. Gives the new row's content uri.
   */
  private Uri addToMediaStore(AudioItem item, int type, File target) throws IOException
  {
    String path = target.getAbsolutePath();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && (item.title.length() > 0) ? item.title : target.getName());
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(target.getName()));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, Boolean.FALSE);
    ContentResolver resolver = getContentResolver();
    Uri tableUri = MediaStore.Audio.Media.getContentUriForPath(path);
    try
    {
      resolver.delete(tableUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
    }
    catch (RuntimeException e)
    {
      // No earlier row can be removed; the insert below decides.
    }
    Uri contentUri = resolver.insert(tableUri, values);
    if (contentUri == null)
      throw new IOException("MediaStore did not add " + path);
    return contentUri;
  }

  private static String mimeTypeOf(String fileName)
  {
    int dot = fileName.lastIndexOf('.');
    if ((dot >= 0) && (dot < fileName.length() - 1))
    {
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
      if ((mimeType != null) && (mimeType.length() > 0))
        return mimeType;
    }
    return "audio/*";
  }
}
