package com.bellalor.hiebinnova;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the player's place in them: current index, shuffle order, repeat
 * mode and the player state.
 */
public class Playlist
{
  public enum ShuffleMode
  {
    SEQUENTIAL, SHUFFLE
  }

  public enum RepeatMode
  {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  public enum UpdateMode
  {
    AUTOMATIC
  }

  /**
   * MANUAL is a press of next; TRACK_ENDED is the end of a track, where ONE_TRACK repeats it.
   */
  public enum NextReason
  {
    MANUAL, TRACK_ENDED
  }

  public String id;
  public String title;
  public String description;
  public String version;
  public String category;
  public String language;
  public String key;
  public String ownerClassName;
  public String folder = "";
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public UpdateMode updateMode = UpdateMode.AUTOMATIC;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public Builder.Source trackSource = Builder.Source.RESOURCES;
  public List<AudioItem> items = new ArrayList<>();
  public List<Integer> shuffleOrder = new ArrayList<>();
  public AudioService.State playerState = AudioService.State.Stopped;
  private int currentIndex = -1;

  Playlist()
  {
  }

  /**
   * Rebuilds the playlist saved in file.
   */
  Playlist(PlaylistFile file, Context context, byte unused) throws IOException
  {
    try
    {
      JSONObject json = file.json;
      id = json.getString("id");
      title = json.optString("title");
      description = json.optString("description");
      version = json.optString("version");
      category = json.optString("category");
      language = json.optString("language");
      key = json.optString("key");
      ownerClassName = json.optString("ownerClassName");
      folder = json.optString("folder");
      shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
      repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      JSONArray array = json.getJSONArray("items");
      for (int n = 0; n < array.length(); n++)
      {
        JSONObject entry = array.getJSONObject(n);
        AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"), entry.optString("description"),
            AudioItem.Type.valueOf(entry.getString("type")));
        item.artist = entry.optString("artist");
        item.album = entry.optString("album");
        item.year = entry.optString("year");
        items.add(item);
      }
      JSONArray order = json.getJSONArray("shuffleOrder");
      for (int n = 0; n < order.length(); n++)
        shuffleOrder.add(order.getInt(n));
      currentIndex = json.optInt("currentIndex", -1);
    }
    catch (JSONException | IllegalArgumentException e)
    {
      throw new IOException("Bad playlist file", e);
    }
  }

  public int size()
  {
    return items == null ? 0 : items.size();
  }

  public boolean isValidIndex(int index)
  {
    return (index >= 0) && (index < size());
  }

  public AudioItem getItem(int index)
  {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int getCurrentIndex()
  {
    return currentIndex;
  }

  public void setCurrentIndex(int index)
  {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public AudioItem getCurrentItem()
  {
    return getItem(currentIndex);
  }

  public boolean isCurrent(int index)
  {
    return (index != -1) && (index == currentIndex);
  }

  public String getTrackUri(int index)
  {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  /**
   * The list's own order, or the shuffle order while shuffling. A shuffle order that no longer
   * fits the list is made again.
   */
  private List<Integer> order()
  {
    if (shuffleMode == ShuffleMode.SHUFFLE)
    {
      if ((shuffleOrder == null) || (shuffleOrder.size() != size()))
        shuffle();
      return shuffleOrder;
    }
    List<Integer> sequence = new ArrayList<>();
    for (int n = 0; n < size(); n++)
      sequence.add(n);
    return sequence;
  }

  /**
   * Moves to the next track and returns false when there is none. At the end of a track,
   * ONE_TRACK stays on it; past the last track, ALL_TRACKS wraps to the first and OFF stops. A
   * manual next wraps under either repeat mode.
   */
  public boolean next(NextReason reason)
  {
    if (size() == 0)
      return false;
    if ((reason == NextReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
      return true;
    List<Integer> order = order();
    int position = order.indexOf(currentIndex) + 1;
    if (position >= order.size())
    {
      if (repeatMode == RepeatMode.OFF)
        return false;
      position = 0;
    }
    currentIndex = order.get(position);
    return true;
  }

  /**
   * Moves to the track before; before the first it wraps to the last unless repeat is OFF.
   */
  public boolean previous()
  {
    if (size() == 0)
      return false;
    List<Integer> order = order();
    int position = order.indexOf(currentIndex) - 1;
    if (position < 0)
    {
      if ((repeatMode == RepeatMode.OFF) && isValidIndex(currentIndex))
        return false;
      position = order.size() - 1;
    }
    currentIndex = order.get(position);
    return true;
  }

  /**
   * Makes a new random order of all tracks.
   */
  public void shuffle()
  {
    List<Integer> order = new ArrayList<>();
    for (int n = 0; n < size(); n++)
      order.add(n);
    Collections.shuffle(order);
    shuffleOrder = order;
  }

  /**
   * The same playlist, perhaps in another instance or another version of its tracks.
   */
  public boolean isSameAs(Playlist other)
  {
    return (other != null) && (id != null) && id.equals(other.id);
  }

  /**
   * Called before two playlists are compared for a merge. Playlists hold no shared merge state,
   * so there is nothing to reset.
   */
  public static void prepareMerge()
  {
  }

  /**
   * A playlist can be expanded only while the device is connected.
   */
  public static boolean isExpandable(Context context)
  {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return (info != null) && info.isConnected();
  }

  /**
   * Builds a playlist from the four track arrays of a screen.
   */
  public static class Builder
  {
    public enum Source
    {
      RESOURCES
    }

    public String key;
    public String title;
    public String description;
    public String version;
    public String category;
    public String language;
    public String ownerClassName;
    public Source source = Source.RESOURCES;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<>();

    public Builder(Context context)
    {
      if (context != null)
        title = context.getString(R.string.Audio295713_activity_title);
    }

    /**
     * Adds one track for each file; a missing title, description or type is taken as empty, and
     * the type names an AudioItem.Type.
     */
    public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      for (int n = 0; n < files.length; n++)
        items.add(new AudioItem(files[n], entry(titles, n), entry(descriptions, n), AudioItem.Type.fromName(entry(types, n))));
      return this;
    }

    private static String entry(String[] array, int index)
    {
      return (array != null) && (index < array.length) ? array[index] : "";
    }

    public Playlist build()
    {
      Playlist playlist = new Playlist();
      playlist.id = key;
      playlist.key = key;
      playlist.title = title;
      playlist.description = description;
      playlist.version = version;
      playlist.category = category;
      playlist.language = language;
      playlist.ownerClassName = ownerClassName;
      playlist.trackSource = source;
      playlist.updateMode = updateMode;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.items.addAll(items);
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
      return playlist;
    }
  }

  /**
   * A playlist saved as JSON in the app's files, with the time it was saved.
   */
  public static class PlaylistFile
  {
    public enum State
    {
      LOADING, SAVING, DONE, FAILED, CANCELLED
    }

    public volatile State state = State.DONE;
    public long savedAt;
    JSONObject json;

    public PlaylistFile()
    {
    }

    public PlaylistFile(Playlist playlist)
    {
      try
      {
        json = new JSONObject();
        json.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
            .put("version", playlist.version).put("category", playlist.category).put("language", playlist.language)
            .put("key", playlist.key).put("ownerClassName", playlist.ownerClassName).put("folder", playlist.folder)
            .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
            .put("currentIndex", playlist.getCurrentIndex()).put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items)
          array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
              .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
        json.put("items", array);
      }
      catch (JSONException e)
      {
        throw new IllegalStateException(e);
      }
    }

    public boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    /**
     * Reads filename from the app's files; FileNotFoundException when there is none, and an
     * IOException for a file that is not a saved playlist.
     */
    public void load(Context context, String filename) throws IOException
    {
      state = State.LOADING;
      try (InputStream in = context.openFileInput(filename))
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while (((count = in.read(buffer)) != -1) && !isCancelled())
          bytes.write(buffer, 0, count);
        if (isCancelled())
          return;
        json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        savedAt = json.getLong("savedAt");
        state = State.DONE;
      }
      catch (JSONException e)
      {
        state = State.FAILED;
        throw new IOException("Bad playlist file " + filename, e);
      }
    }

    public void write(DataOutputStream out) throws IOException
    {
      try
      {
        savedAt = System.currentTimeMillis();
        json.put("savedAt", savedAt);
      }
      catch (JSONException e)
      {
        throw new IOException(e);
      }
      out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Builds a playlist from the track arrays on a worker thread. An entry whose type names a
   * playlist file (.m3u or .pls) is fetched and replaced by the streams it lists.
   */
  public static class Expander
  {
    public enum State
    {
      PENDING, RUNNING, DONE, CANCELLED
    }

    public volatile State state = State.PENDING;
    public String description;
    public String version;
    public String category;
    public String language;
    private final String id;
    private final String title;

    public Expander(String id, String title)
    {
      this.id = id;
      this.title = title;
    }

    public void cancel()
    {
      state = State.CANCELLED;
    }

    public boolean isCancelled()
    {
      return state == State.CANCELLED;
    }

    /**
     * Returns a builder of the expanded tracks. A playlist file that cannot be fetched leaves a
     * builder whose build() gives null, so the expansion fails as a whole.
     */
    public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      state = State.RUNNING;
      final boolean[] failed = new boolean[1];
      Builder builder = new Builder(null)
      {
        @Override
        public Playlist build()
        {
          return failed[0] || isCancelled() ? null : super.build();
        }
      };
      builder.key = id;
      builder.title = title;
      builder.description = description;
      builder.version = version;
      builder.category = category;
      builder.language = language;
      for (int n = 0; (n < files.length) && !isCancelled(); n++)
      {
        String type = Builder.entry(types, n);
        String[] entry = { files[n] };
        String[] entryTitle = { Builder.entry(titles, n) };
        String[] entryDescription = { Builder.entry(descriptions, n) };
        if (AudioItem.Type.fromName(type).isPlaylistFile())
        {
          try
          {
            List<String> streams = readStreams(files[n]);
            for (String stream : streams)
              builder.items.add(new AudioItem(stream, entryTitle[0], entryDescription[0], AudioItem.Type.LIVE));
          }
          catch (IOException e)
          {
            failed[0] = true;
          }
          continue;
        }
        builder.setTracks(entry, entryTitle, entryDescription, new String[] { type });
      }
      if (!isCancelled())
        state = State.DONE;
      return builder;
    }

    /**
     * The stream urls of an .m3u file (lines that are not comments) or a .pls file (FileN= lines).
     */
    static List<String> readStreams(String url) throws IOException
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      List<String> streams = new ArrayList<>();
      try
      {
        if (connection.getResponseCode() / 100 != 2)
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null)
        {
          line = line.trim();
          if (line.toLowerCase().matches("file\\d+=.*"))
            streams.add(line.substring(line.indexOf('=') + 1).trim());
          else if ((line.length() > 0) && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*"))
            streams.add(line);
        }
      }
      finally
      {
        connection.disconnect();
      }
      if (streams.isEmpty())
        throw new IOException("No streams in " + url);
      return streams;
    }
  }
}
