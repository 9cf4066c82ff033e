/*
 * Plays one playlist at a time on a single MediaPlayer, driven by start intents and by bound
 * callers. A PLAY request for another playlist is held as pending until the playlist manager's
 * worker thread hands that playlist over through playlistLoaded or playlistExpanded. The handover
 * is posted to the main thread. play picks the data source and prepares it asynchronously.
 * onPrepared seeks and starts, and onCompletion moves to the next track or stops. Playback
 * positions are kept in the audio cache map under "audio_cache.dat", where resume playback reads
 * them. Every state change goes through setState, which updates the playlist and broadcasts.
 */
package com.bellalor.hiebinnova;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder, the
 * downloaded copy from the audio cache when its file exists, else the uri streamed. It reports its
 * state in local broadcasts.
 */
public class AudioService extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  public enum State
  {
    Preparing, Playing, Paused, Stopped
  }

  private static final String ACTION_START = "com.bellalor.hiebinnova.audio.action.START";
  private static final String ACTION_PLAY = "com.bellalor.hiebinnova.audio.action.PLAY";
  private static final String ACTION_PAUSE = "com.bellalor.hiebinnova.audio.action.PAUSE";
  private static final String ACTION_STOP = "com.bellalor.hiebinnova.audio.action.STOP";
  private static final String ACTION_PREV = "com.bellalor.hiebinnova.audio.action.PREV";
  private static final String ACTION_NEXT = "com.bellalor.hiebinnova.audio.action.NEXT";
  private static final String EXTRA = "com.bellalor.hiebinnova.extra.";
  private static final String BROADCAST = "com.bellalor.hiebinnova.broadcast.";
  /**
   * Name of the map in AudioCacheService that holds the downloaded copies and the stored
   * positions.
   */
  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

  /**
   * The running player, which playlistLoaded and playlistExpanded hand playlists to.
   */
  private static volatile AudioService runningService;

  /**
   * Position in ms used when a track is prepared, unless resumePlayback finds a stored progress
   * for it.
   */
  public int startPosition;
  private boolean resumePlayback;
  private Playlist playlist;
  private MediaPlayer mediaPlayer;
  private State state = State.Stopped;
  private AudioItem currentItem;
  /**
   * Set in onPrepared and cleared in releasePlayer. Positions and durations are only read from the
   * player while this is set.
   */
  private boolean trackLoaded;
  /**
   * True only when the current track plays from its uri, with no asset or cached file.
   */
  private boolean streaming;
  /**
   * Id of a playlist requested by PLAY but not yet held. It is cleared when that playlist is
   * handed over.
   */
  private String pendingPlaylistId;
  /**
   * Track to play once the pending playlist arrives. -1 means none was given.
   */
  private int pendingTrackIndex = -1;
  private Handler handler;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Main-thread handler. Handovers from the worker thread are posted here so that all playback
    // fields are used on one thread.
    handler = new Handler(Looper.getMainLooper());
    runningService = this;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder<>(this);
  }

  @Override
  public void onDestroy()
  {
    // The static is cleared only if a newer instance has not already replaced it.
    if (runningService == this)
      runningService = null;
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_PLAY.equals(action))
    {
      // -1 means the request named no track.
      int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
      String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
      // A null playlist id, or the id of the playlist already held, falls through to resume or
      // play.
      if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
      {
        // Not the playlist held: have it loaded and play once playlistLoaded hands it over.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null)
        {
          try
          {
            loadIntent.send();
          }
          catch (PendingIntent.CanceledException e)
          {
            // The pending id stays set, so a later handover of that playlist would still start
            // playback.
            broadcastError(getString(R.string.error_no_playlist));
          }
        }
      }
      else if ((state == State.Paused) && ((index == -1) || (playlist != null && playlist.isCurrent(index))))
        resume();
      else
        play(index == -1 && playlist != null ? Math.max(0, playlist.getCurrentIndex()) : index);
    }
    else if (ACTION_PAUSE.equals(action))
      pause();
    else if (ACTION_STOP.equals(action))
      stop();
    else if (ACTION_PREV.equals(action))
      moved((playlist != null) && playlist.previous());
    else if (ACTION_NEXT.equals(action))
      moved((playlist != null) && playlist.next(Playlist.NextReason.MANUAL));
    return START_NOT_STICKY;
  }

  /**
   * Plays the track moved to, or without playback only shows the new selection.
   */
  private void moved(boolean moved)
  {
    // While stopped, STATE_CHANGED is broadcast again so that listeners show the new current track
    // without playing it.
    if (moved && (state == State.Stopped))
      setState(State.Stopped);
    else if (moved)
      play(playlist.getCurrentIndex());
  }

  /**
   * Called by the playlist manager on its worker thread when a saved playlist is loaded.
   */
  static void playlistLoaded(Playlist loaded)
  {
    handOver(loaded);
  }

  /**
   * Called by the playlist manager on its worker thread when a playlist has been expanded.
   */
  static void playlistExpanded(Playlist expanded)
  {
    handOver(expanded);
  }

  /**
   * Both callbacks share this, so whichever arrives first with the pending id starts playback. A
   * later arrival of the same playlist finds the id cleared and is ignored.
   */
  private static void handOver(final Playlist arrived)
  {
    // The volatile field is read once, so the null check and the post use the same instance.
    final AudioService service = runningService;
    if ((service == null) || (arrived == null))
      return;
    service.handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(arrived.id))
        {
          service.pendingPlaylistId = null;
          service.setPlaylist(arrived);
          service.play(service.pendingTrackIndex);
        }
      }
    });
  }

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPrevAction()
  {
    return ACTION_PREV;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }

  public State getState()
  {
    return state;
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  /**
   * Copies the player state into the playlist so it matches from the start.
   */
  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    if (playlist != null)
      playlist.playerState = state;
  }

  public void setResumePlayback(boolean resume)
  {
    resumePlayback = resume;
  }

  public boolean isPlaying()
  {
    return state == State.Playing;
  }

  public boolean isPaused()
  {
    return state == State.Paused;
  }

  public boolean isStopped()
  {
    return state == State.Stopped;
  }

  public boolean isStreaming()
  {
    return streaming;
  }

  public boolean isTrackLoaded()
  {
    return trackLoaded && (mediaPlayer != null);
  }

  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  /**
   * The position in ms, or -1 when no track is loaded.
   */
  public int getCurrentPosition()
  {
    return isTrackLoaded() ? mediaPlayer.getCurrentPosition() : -1;
  }

  /**
   * The length in ms, or -1 when it is not known.
   */
  public int getDuration()
  {
    if (!isTrackLoaded())
      return -1;
    int duration = mediaPlayer.getDuration();
    // A duration of 0 or less, which MediaPlayer reports when the length is unknown, is turned
    // into -1.
    return duration > 0 ? duration : -1;
  }

  public String getNowPlayingText()
  {
    if ((currentItem == null) || (state == State.Stopped))
      return "";
    return currentItem.title;
  }

  public void seekTo(int position)
  {
    if (isTrackLoaded())
    {
      mediaPlayer.seekTo(position);
      // The stored position is updated too, so resume playback starts from the seek point.
      storePosition(position);
      broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }
  }

  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    if (playlist != null)
      playlist.repeatMode = mode;
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
  }

  /**
   * Starts the track at index from its asset, downloaded copy or uri. A track that cannot be
   * opened ends in Stopped with an ERROR broadcast.
   */
  private void play(int index)
  {
    // An invalid index, or no playlist, leaves the current track and state untouched.
    if ((playlist == null) || !playlist.isValidIndex(index))
      return;
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = playlist.getItem(index);
    // Listeners receive TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new title.
    broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    setState(State.Preparing);
    broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title));
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    try
    {
      // The cached path is looked up first, but an asset track ignores it and always plays from
      // the assets.
      String cachedPath = getCachedPath(currentItem.uri);
      streaming = false;
      if (currentItem.isAsset())
      {
        String folder = playlist.folder;
        // The asset path is relative to the playlist's folder. For example, folder "rock" with uri
        // "a.mp3" gives "rock/a.mp3".
        String path = (folder != null) && (folder.length() > 0) ? folder + "/" + currentItem.uri : currentItem.uri;
        AssetFileDescriptor descriptor = getAssets().openFd(path);
        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // The descriptor is closed once setDataSource has taken it.
        descriptor.close();
      }
      else if (cachedPath != null)
        mediaPlayer.setDataSource(cachedPath);
      else
      {
        streaming = true;
        mediaPlayer.setDataSource(currentItem.uri);
      }
      // The outcome arrives later in onPrepared or onError, on the thread that owns the player's
      // callbacks.
      mediaPlayer.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      fail();
    }
  }

  private String getCachedPath(String uri)
  {
    AudioCacheMap map = AudioCacheService.getMap(AUDIO_CACHE_FILENAME);
    // Returns null unless the entry is marked cached and its file still exists, so a deleted
    // download falls back to streaming.
    if ((map == null) || !map.isCached(uri))
      return null;
    String path = map.getPath(uri);
    return new File(path).exists() ? path : null;
  }

  @Override
  public void onPrepared(MediaPlayer player)
  {
    trackLoaded = true;
    int position = startPosition;
    // With resume playback, a stored progress for the track replaces startPosition, even when that
    // progress is 0.
    if (resumePlayback)
    {
      AudioCacheMap map = AudioCacheService.getMap(AUDIO_CACHE_FILENAME);
      if ((map != null) && map.containsKey(currentItem.uri))
        position = map.getItem(currentItem.uri).progress;
    }
    // A position of 0 or less starts the track from the beginning without seeking.
    if (position > 0)
      player.seekTo(position);
    player.start();
    setState(State.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer player)
  {
    // The position is reset on completion, so resuming this track later starts from the beginning.
    storePosition(0);
    releasePlayer();
    // When the playlist cannot advance after a track ends, playback stops.
    if ((playlist != null) && playlist.next(Playlist.NextReason.TRACK_ENDED))
      play(playlist.getCurrentIndex());
    else
      stop();
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra)
  {
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  private void fail()
  {
    // The title is read before the player is released, for the error message.
    String title = currentItem == null ? "" : currentItem.title;
    releasePlayer();
    setState(State.Stopped);
    broadcastError(getString(R.string.error_unable_to_play_track, title));
  }

  private void pause()
  {
    if (isPlaying())
    {
      mediaPlayer.pause();
      // The pause position is stored so resume playback can continue from it.
      storePosition(mediaPlayer.getCurrentPosition());
      setState(State.Paused);
    }
  }

  private void resume()
  {
    if (isPaused() && isTrackLoaded())
    {
      mediaPlayer.start();
      setState(State.Playing);
    }
  }

  private void stop()
  {
    // The position is stored only while a track is loaded. A stop during Preparing keeps the
    // previous value.
    if (isTrackLoaded())
      storePosition(mediaPlayer.getCurrentPosition());
    releasePlayer();
    setState(State.Stopped);
    broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
  }

  private void releasePlayer()
  {
    // Cleared first, so isTrackLoaded is false from here even before the player is released.
    trackLoaded = false;
    if (mediaPlayer != null)
    {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /**
   * Keeps the position in the track's cache entry, where resume playback starts.
   */
  private void storePosition(int position)
  {
    // Does nothing when no cache map is registered or no track has been played.
    AudioCacheMap map = AudioCacheService.getMap(AUDIO_CACHE_FILENAME);
    if ((map != null) && (currentItem != null))
      map.setProgress(currentItem.uri, position);
  }

  private void setState(State newState)
  {
    state = newState;
    // The playlist's copy of the state is kept equal to this service's state.
    if (playlist != null)
      playlist.playerState = newState;
    broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
  }

  private void broadcastError(String message)
  {
    broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
  }

  private void broadcast(Intent intent)
  {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
