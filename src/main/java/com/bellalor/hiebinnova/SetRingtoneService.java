package com.bellalor.hiebinnova;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
      String fileName = fileNameOf(item.uri);
      Uri contentUri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        contentUri = storeInMediaStore(item, folder, type, directoryType, fileName);
      else
        contentUri = storeInPublicDirectory(item, folder, type, directoryType, fileName);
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
   * Until Android 10: the file goes straight into the public folder of its sound type and its path
   * is added to MediaStore.
   */
  private Uri storeInPublicDirectory(AudioItem item, String folder, int type, String directoryType, String fileName) throws IOException
  {
    File directory = Environment.getExternalStoragePublicDirectory(directoryType);
    directory.mkdirs();
    File target = new File(directory, fileName);
    try (InputStream in = openTrack(item, folder))
    {
      copy(in, new FileOutputStream(target));
    }
    ContentValues values = soundValues(item, type, fileName);
    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
    Uri contentUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
    if (contentUri == null)
      throw new IOException("MediaStore did not add " + target);
    return contentUri;
  }

  /**
   * From Android 10: MediaStore places the file in the public folder of its sound type (its
   * relative path) and the track is written into the new row's file, which stays pending until
   * then.
   */
  private Uri storeInMediaStore(AudioItem item, String folder, int type, String directoryType, String fileName) throws IOException
  {
    ContentResolver resolver = getContentResolver();
    ContentValues values = soundValues(item, type, fileName);
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
    values.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(1));
    Uri contentUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    if (contentUri == null)
      throw new IOException("MediaStore did not add " + fileName);
    try (InputStream in = openTrack(item, folder))
    {
      copy(in, openForWriting(resolver, contentUri));
    }
    catch (IOException e)
    {
      resolver.delete(contentUri, null, null);
      throw e;
    }
    ContentValues published = new ContentValues();
    published.put(MediaStore.MediaColumns.IS_PENDING, Integer.valueOf(0));
    resolver.update(contentUri, published, null, null);
    return contentUri;
  }

  /**
   * Opens the new row's file for writing: by the path MediaStore gave it (the owner of a row may
   * write there from Android 11), else through the content resolver.
   */
  private static OutputStream openForWriting(ContentResolver resolver, Uri contentUri) throws IOException
  {
    try (Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null))
    {
      if ((cursor != null) && cursor.moveToFirst() && (cursor.getString(0) != null))
      {
        File file = new File(cursor.getString(0));
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
      }
    }
    OutputStream out = resolver.openOutputStream(contentUri, "w");
    if (out == null)
      throw new IOException("Cannot write " + contentUri);
    return out;
  }

  /**
   * The MediaStore columns of a sound of the given type.
   */
  private static ContentValues soundValues(AudioItem item, int type, String fileName)
  {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && (item.title.length() > 0) ? item.title : fileName);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, Boolean.FALSE);
    return values;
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

  /**
   * Opens the track: an asset from the playlist's folder, else the downloaded copy when the audio
   * cache has one, else the uri downloaded.
   */
  private InputStream openTrack(AudioItem item, String folder) throws IOException
  {
    if (item.isAsset())
      return getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri);
    File cached = cachedFile(item.uri);
    if (cached != null)
      return new FileInputStream(cached);
    HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    if (connection.getResponseCode() / 100 != 2)
      throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
    return connection.getInputStream();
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
   * Copies in to out and closes out.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException
  {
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
  }
}
