/*
 * Shows an audio playlist with a player bar, playing through a bound AudioService and tracking
 * downloads through a bound AudioCacheService. The playlist is built in onCreate from track
 * resource arrays or comes from Audio295713_PlaylistManager, which takes LOAD, EXPAND and SAVE
 * intents, passes the playlist through its static setCurrentPlaylist and getCurrentPlaylist, and
 * replies with local broadcasts. onStart binds both services and registers the receivers, onStop
 * undoes it, and each player connection reconciles the screen's playlist with the player's before
 * any autoplay. Sound settings keep their job in the pending fields across permission steps; track
 * info is fetched behind managed dialog 3 and shown in dialog 2.
 */
package com.bellalor.hiebinnova;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the player bar buttons and as both listeners of
 * PlaylistAdapter; refreshPlaylistAdapter passes this activity for all three roles.
 */
public class Audio295713 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
  private static boolean defaultFlag = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable asks it with the
   * "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Set only from a swatch background colour other than -1 in onToolbarSwatchReady, and then
   * painted onto the music controls.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in the
   * instance state and compared with the no_track string to decide whether new text may replace
   * it.
   */
  private String statusText;
  /**
   * Filled when the binder connects and cleared only in onDestroy, so between onStop and the next
   * connection it can still point at the last service. Every use checks it for null because the
   * connection arrives asynchronously after bindService.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache connection's onServiceConnected until onStop unbinds or the service
   * disconnects; onStart binds again only while it is false.
   */
  private boolean cacheBound;
  /**
   * Null until the cache connection arrives and again after onStop; the download and delete
   * actions then fall back to starting AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created on every cache connection and cancelled in onStop, which makes its background loop
   * stop before the next track.
   */
  private CacheSyncTask syncTask;
  /**
   * The view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog's text, reset to 0 for each new info and applied
   * after the layout pass in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * These six strings are the contents of the info dialog. They are filled by fillShoutcastInfo or
   * by the metadata listener, and saved and restored with the instance state so a recreated dialog
   * shows the same text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched; it is set just before dialog 3 opens and cleared when
   * the fetch ends or is cancelled. It is parcelled into the saved state, so preparing dialog 3
   * again after recreation starts a new fetch for it.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
   * it.
   */
  MetadataTask infoTask;
  /**
   * Read by isNewStatusUrl and saved and restored under the "LastBad7Html" key.
   */
  volatile String lastBadStatusUrl;
  /**
   * True when the playlist goes through the playlist manager instead of being built from
   * resources; it makes onStop save the playlist and onRestart load or expand it again.
   */
  private boolean playlistExpandable;
  /**
   * When true, onServiceConnected or refreshPlaylistAdapter may play track 0 and then clear it.
   */
  private boolean playOnStart;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action, held only while the menu has one; the spinner is shown by swapping its
   * action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Doubles as a pending flag: true when a spinner was asked for before the menu existed, so
   * onCreateOptionsMenu starts it then. It is saved under "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen; its OK button and its cancel listener clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private BoundServiceState serviceState;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Position of this class in the activity_000_classes array, found in onCreate; -1 when absent.
   * The share actions pass it to ActivityTitles.getTitle for a fallback text.
   */
  int activityIndex = -1;
  /**
   * Both pending values are -1 when no sound-setting job waits. They carry the job across the
   * write-settings screen and the storage permission dialog, and every path that finishes or
   * declines the job sets them back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and reused afterwards.
   */
  private Toast toast = null;
  /**
   * Starting tint for the player bar. applyColorTheme replaces it with the given colour or the
   * toolbar theme's primary text colour, and keeps it when called with -1 and no toolbar theme is
   * found.
   */
  private int accentColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators in their off state; applyColorTheme derives it from
   * accentColor.
   */
  private int secondaryColor = -536870913;
  /**
   * serviceBound is true once the player connection arrives; serviceBinding is true from
   * bindService until onStop. onStart binds only when both are false, which keeps a second bind
   * from starting while the first is pending, and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These four flags gate both the context menu entries and their handling in
   * onContextItemSelected; a disabled group is ignored even if selected.
   */
  private boolean contextRingtoneEnabled = true;
  private boolean contextNotificationEnabled = true;
  private boolean contextAlarmEnabled = true;
  private boolean contextShareEnabled = true;
  /**
   * Decides whether the share item is shown as a toolbar icon or removed from the menu.
   */
  private boolean showShareAction = true;
  /**
   * Visibility the blink task applies next; it flips after each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity and used to post dialog changes from fetch callbacks onto its
   * thread.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display when onCreate ran; stays -1 when no display was returned.
   */
  private int displayRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" extra of a first launch; -1 means none. It is consumed
   * once, by whichever of onServiceConnected and refreshPlaylistAdapter first finds both a
   * playlist and a service, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to the player. When it arrives it refreshes the player bar, reconciles the
   * playlists, and only then plays a requested track, so playTrack works on the playlist the
   * service ended up with.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a LocalBinder whose serviceRef yields the service; the checks below allow
      // that to be null, in which case updatePlayerUi shows the no-track state.
      Audio295713.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      Audio295713.this.serviceBound = true;
      Audio295713.this.updatePlayerUi();
      // A track left paused on this playlist resumes the blinking elapsed time as the screen comes
      // back.
      if ((Audio295713.this.audioService != null) && (Audio295713.this.isPlayingPlaylist()) && (Audio295713.this.audioService.getState() == AudioService.State.Paused))
        Audio295713.this.startBlinking();
      if ((Audio295713.this.playlist != null) && (Audio295713.this.audioService != null))
      {
        // Three cases follow. A non-empty service playlist that isSameAs this one replaces the
        // screen's instance, so screen and player share one object and its current index; an empty
        // or missing one is replaced by the screen's playlist; a different non-empty one is left
        // as it is here.
        Playlist servicePlaylist = Audio295713.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio295713.this.playlist.isSameAs(servicePlaylist))
          {
            Audio295713.this.playlist = servicePlaylist;
            // startPosition and the resume flag are reset whenever the playlist changes hands
            // between screen and player.
            Audio295713.this.audioService.startPosition = 0;
            Audio295713.this.audioService.setResumePlayback(false);
            // The adapter is pointed at the shared instance so the list marks the service's
            // current track.
            PlaylistAdapter adapter = (PlaylistAdapter) Audio295713.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Audio295713.this.audioService.setPlaylist(Audio295713.this.playlist);
          Audio295713.this.audioService.startPosition = 0;
          Audio295713.this.audioService.setResumePlayback(false);
        }
        // An explicit track from the launch intent wins over playOnStart; either is consumed here
        // so a later reconnect does not play again.
        if (Audio295713.this.autoPlayTrack >= 0)
        {
          Audio295713.this.playTrack(Audio295713.this.autoPlayTrack);
          Audio295713.this.autoPlayTrack = -1;
          Audio295713.this.playOnStart = false;
        }
        else if (Audio295713.this.playOnStart)
        {
          Audio295713.this.playTrack(0);
          Audio295713.this.playOnStart = false;
        }
      }
      // Runs even when there is no playlist yet, painting the stored shuffle and repeat modes.
      Audio295713.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio295713.this.serviceBound = false;
    }
  };
  /**
   * Connection to the download cache. It switches the shared cache to the "audio_cache.dat" file,
   * folds this activity's own cache file into it, and then starts the sync task that checks each
   * track's cache record.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio295713.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
      Audio295713.this.cacheBound = true;
      AudioCacheService sharedCache = Audio295713.this.cacheService;
      // A map loaded under another file name is saved and unregistered before switching. For
      // example, with currentFileName "other.dat" the calls are saveCache("other.dat"),
      // registerMap("other.dat", null) and selectFile("audio_cache.dat", false); with a null or
      // empty name selectFile is called with true instead, and with no map at all with false.
      if (sharedCache.audioCacheMap != null)
      {
        if (!"audio_cache.dat".equals(sharedCache.currentFileName))
        {
          if ((sharedCache.currentFileName == null) || (sharedCache.currentFileName.length() <= 0))
          {
            sharedCache.selectFile("audio_cache.dat", true);
          }
          else
          {
            sharedCache.saveCache(sharedCache.currentFileName);
            AudioCacheService.registerMap(sharedCache.currentFileName, null);
            sharedCache.selectFile("audio_cache.dat", false);
          }
        }
      }
      else
      {
        sharedCache.selectFile("audio_cache.dat", false);
      }
      // Only when the per-activity file is found and is not the file already selected.
      if ((!AudioCacheService.isNotFound(sharedCache, "Audio295713_cache.dat"))
          && (!"Audio295713_cache.dat".equals(sharedCache.currentFileName)))
      {
        // merge the activity's own cache file into the shared one
        Intent intent = new Intent(sharedCache, AudioCacheLoader.class);
        intent.putExtra("com.bellalor.hiebinnova.extra.FILENAME", "Audio295713_cache.dat");
        intent.putExtra("com.bellalor.hiebinnova.extra.MERGE_AND_DELETE", true);
        sharedCache.startService(intent);
      }
      // The task starts after the file switch so it reads the shared map; its activity field must
      // be set before execute because doInBackground reads it at once.
      Audio295713.this.syncTask = new CacheSyncTask();
      Audio295713.this.syncTask.activity = Audio295713.this;
      Audio295713.this.syncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio295713.this.cacheBound = false;
      // The bound-service state is dropped along with the flag.
      Audio295713.this.serviceState = null;
    }
  };
  /**
   * Each tick flips the elapsed time between visible and invisible. Invisible, unlike gone, keeps
   * its space, so the layout does not jump.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The view may not have been looked up yet; ticks before that change nothing. Since
      // blinkVisible starts false, the first tick hides the time and the next shows it.
      if (Audio295713.this.currentTimeView != null)
      {
        Audio295713.this.currentTimeView.setVisibility(Audio295713.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Audio295713.this.blinkVisible = !Audio295713.this.blinkVisible;
      }
    }
  });
  /**
   * Updates the seek bar and elapsed time once a second. Each run reposts itself only while the
   * service reports playing, so the chain ends by itself when playback pauses or stops;
   * updatePlayerUi starts it again.
   */
  private Runnable progressTicker = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio295713.this.audioService != null)
      {
        if (Audio295713.this.seekBar != null)
        {
          int position = Audio295713.this.audioService.getCurrentPosition();
          // A position of -1 is passed to the bar as it is, while the text shows "0:00".
          if (position != -1)
          {
            Audio295713.this.seekBar.setProgress(position);
            Audio295713.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio295713.this.seekBar.setProgress(position);
            Audio295713.this.setCurrentTimeText("0:00");
          }
          if (Audio295713.this.audioService.isPlaying())
            Audio295713.this.seekBar.postDelayed(Audio295713.this.progressTicker, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for one track: title, then details in parentheses, then the uri for
   * shareable urls, wrapped in the listening_to string. For title "Song", artist "A", album "B"
   * and year "1999" the inner text is "Song (A, B, 1999)"; with only album and year it is "Song
   * (B, 1999)"; with no details just "Song". A track without a title gives its uri alone, and a
   * null item an empty argument.
   */
  private String describeTrack(AudioItem item)
  {
    String result = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parentheses are added only when at least one detail exists, so a bare title gets no
        // "()".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // title is non-empty here, so a shareable url is joined with a single space, for example
        // "Song (A)", a space, then the uri.
        result = item.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // Without a title the uri is used whether or not it counts as shareable.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          result = item.uri;
      }
    }
    // Every path formats the listening_to string, with an empty argument when nothing was found.
    return getString(R.string.listening_to, result);
  }

  /**
   * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
   * Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types, the
   * values getSoundTypeName accepts.
   * The pending values are stored first so the permission callbacks can finish the job. They go
   * back to -1 when the job ends or is declined.
   */
  private void saveWithPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings right is checked earlier in
    // onContextItemSelected.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When the user declined before, a rationale dialog comes first. Only its positive button
      // requests the permission, using the stored request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Both dialog buttons share this listener, so the button id tells them apart; anything
            // but the positive button drops the job.
            switch (which)
            {
            // The negative button drops the request.
            case DialogInterface.BUTTON_NEGATIVE:
              Audio295713.this.pendingRequestCode = -1;
              Audio295713.this.pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // The stored request code is used, so the result arrives in
              // onRequestPermissionsResult under 1, 2 or 3.
              ActivityCompat.requestPermissions(Audio295713.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio295713.this.pendingRequestCode);
              return;
            default:
              Audio295713.this.pendingRequestCode = -1;
              Audio295713.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio295713.this.pendingRequestCode = -1;
            Audio295713.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The answer arrives in onRequestPermissionsResult, which sets the sound for
      // pendingTrackIndex when granted; the pending values stay set until then.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Permission is already held, so the job runs now. A request code outside 1 to 3 does nothing
    // but still clears the pending values.
    switch (requestCode)
    {
    case 1:
      setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager to load the saved playlist file; PlaylistManagerReceiver takes
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, expanding from resources on the latter. onCreate
   * passes a day or 0, onRestart a day.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.bellalor.hiebinnova.Audio295713.PlaylistManager.action.LOAD", null, this, Audio295713_PlaylistManager.class);
    intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME", "Audio295713_playlist.json");
    intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the info dialog fields for a live stream. With station info the title gains the stream
   * title after a blank line, so "Radio" and "Song" give "Radio", two line separators, then
   * "Song", and the station text gets five lines: online status, current of capacity listeners,
   * peak, maximum and bitrate. Without info only the item title is used.
   */
  private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcast;
    // none() is compared by identity, so only that exact instance counts as no info; null is
    // handled the same way.
    if ((info != null) && (info != ShoutcastInfo.none()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
      // status 0 selects the offline string and any other value the online string.
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerCapacity)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    // Artist, album and year are emptied so those sections stay hidden in onPrepareDialog; the
    // description still comes from the item.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Ends an info fetch by replacing dialog 3 with dialog 2. The task fields are cleared at once,
   * while the dialog swap is posted to handler and runs on its thread after the current work.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.infoTask = null;
    this.gettingTrackInfo = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog discards the managed progress dialog, so the next showDialog(3) creates a
          // new one and prepares it again, starting a new fetch.
          Audio295713.this.removeDialog(3);
          Audio295713.this.fillShoutcastInfo(item, info);
          // Offset 0 starts new info at the top; only a restored dialog keeps a saved offset.
          Audio295713.this.trackInfoScrollY = 0;
          Audio295713.this.showingTrackInfo = true;
          Audio295713.this.showDialog(2);
        }
      });
  }

  /**
   * Paints the shuffle button: SEQUENTIAL resets the icon and uses secondaryColor, SHUFFLE keeps
   * the icon and uses accentColor, and any other mode resets to the off look.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.secondaryColor;
        break;
      case SHUFFLE:
        color = this.accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the screen's playlist and to the player's, updates the button,
   * persists the mode and shows the message. When both playlists hold the same number of tracks
   * the player gets a copy of the screen's shuffle order, so list and playback follow one order;
   * with 10 tracks on each side the 10-entry order is copied. Otherwise the player's playlist
   * shuffles on its own.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean copied = false;
        if (this.playlist != null)
        {
          Playlist current = this.playlist;
          // Copies also when the player's item list is null or empty; a null shuffleOrder on the
          // screen's playlist makes the player shuffle by itself.
          if ((current != null) && (current.shuffleOrder != null) && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
              || (current.shuffleOrder.size() == servicePlaylist.items.size())))
          {
            // A new list is made so later changes to one order do not alter the other.
            servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
            copied = true;
          }
        }
        if (!copied)
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Stored by enum name in the shared prefs file, where getShuffleMode reads it back with
        // valueOf; commit writes it synchronously before the toast.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // The menu passes null, so only the toolbar button shows a toast.
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Paints the repeat button: OFF uses the plain icon in secondaryColor, ONE_TRACK the repeat-one
   * icon in accentColor, ALL_TRACKS the plain icon in accentColor, and any other mode the off
   * look.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.secondaryColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.accentColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = this.accentColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      // This filter replaces any set inside the switch, so the final tint is the colour chosen
      // there.
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is told first so the running player follows the new mode at once; the screen's
   * playlist and the "REPEAT_MODE" preference follow, and getRepeatMode reads that preference
   * back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * One listener serves both buttons and callers switch on the button id. The cancel listener
   * covers back presses and outside touches, which press neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when playing is true and the service plays this playlist;
   * otherwise the play button shows. Buttons not found yet are looked up again on the next call.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (this.playButton == null)
      this.playButton = findViewById(R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = findViewById(R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise the cached
   * file path the service gives must exist on disk.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getCachedFilePath(fileName)).exists());
  }

  /**
   * Returns false for null and for the url stored in lastBadStatusUrl. For those, onPrepareDialog
   * shows the info without starting a fetch.
   */
  private boolean isNewStatusUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastBadStatusUrl));
  }

  /**
   * Shows a confirmation, then opens the system write-settings screen for this package with
   * request code 50. The pending values survive that screen, and onActivityResult continues with
   * saveWithPermission when the right is granted.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio295713.this.pendingRequestCode = -1;
          Audio295713.this.pendingTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          // The package uri selects this app's entry on that screen.
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.bellalor.hiebinnova"));
          Audio295713.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio295713.this.pendingRequestCode = -1;
          Audio295713.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio295713.this.pendingRequestCode = -1;
        Audio295713.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the player while keeping its current track.
   * Nothing happens without a service or playlist, and a service with no playlist simply receives
   * the new one.
   */
  private void restoreServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepareMerge();
        Playlist current = this.playlist;
        boolean same = true;
        // The old screen playlist and the player's are compared by identity and then field by
        // field; only when they differ is the current track looked up again in the new playlist.
        if (current != servicePlaylist)
        {
          if (current instanceof Playlist)
          {
            if ((!ObjectUtil.equal(servicePlaylist.key, current.key)) || (!ObjectUtil.equal(servicePlaylist.id, current.id))
                || (!ObjectUtil.equal(servicePlaylist.ownerClassName, current.ownerClassName)) || (!ObjectUtil.equal(servicePlaylist.folder, current.folder))
                || (!ObjectUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)) || (!ObjectUtil.equal(servicePlaylist.updateMode, current.updateMode))
                || (!ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)) || (!ObjectUtil.equal(servicePlaylist.trackSource, current.trackSource))
                || (!ObjectUtil.equal(servicePlaylist.items, current.items)) || (!ObjectUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)))
              same = false;
          }
          else
          {
            same = false;
          }
        }
        if (!same)
        {
          // A player playlist that is not the same as the new one is left untouched and keeps
          // playing its own list.
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // The player's own current index is kept when its item still matches what the service
          // plays; otherwise the playing item is searched in the new list, first by equals and
          // then by uri ignoring case. For example, if the service plays a uri that sits at
          // position 5 of the new list, index becomes 5.
          if ((index == -1) || (!AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            index = -1;
            if (currentItem != null)
            {
              // look the playing track up in the new playlist, first by item, then by uri
              if (newPlaylist.items != null)
              {
                int size = newPlaylist.items.size();
                for (int n = 0; n < size; n++)
                {
                  if (currentItem.equals(newPlaylist.items.get(n)))
                  {
                    index = n;
                    break;
                  }
                }
              }
              if (index == -1)
              {
                String uri = currentItem.uri;
                if ((newPlaylist.items != null) && (uri != null))
                {
                  int size = newPlaylist.items.size();
                  for (int n = 0; n < size; n++)
                  {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
                    {
                      index = n;
                      break;
                    }
                  }
                }
              }
            }
          }
          // An index of -1 or out of range leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The player state is copied whenever the early return above was not taken, so the list
        // shows playing or paused correctly.
        newPlaylist.playerState = this.audioService.getState();
      }
      // startPosition is reset along with the handover, as in the other places that give the
      // player a playlist.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * One Toast is kept and its text replaced, so quick messages replace each other instead of
   * queueing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // makeText runs once; later calls reuse the toast, so rapid messages replace each other.
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Tints the player bar. A colour of -1 asks for the primary text colour of the toolbar theme;
   * when no toolbar theme exists, accentColor keeps its old value. secondaryColor then derives
   * from the accent through the same theme, or equals it when there is none.
   */
  private void applyColorTheme(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }
    this.secondaryColor = this.accentColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), this.accentColor);
    ImageView playView = findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.accentColor);
    TextView currentView = findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(this.accentColor);
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(this.accentColor);
  }

  /**
   * Needs external storage mounted read-write ("mounted", not "mounted_ro"). Live streams cannot
   * become sounds, and a ringtone is refused on devices without a phone radio.
   * SetRingtoneService does the work. soundType must be a ringtone, notification or alarm type of
   * RingtoneManager, or getSoundTypeName throws while building an error toast.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        // An invalid index gives a null item and the "could not get selected item" toast.
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasCellRadio()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist folder and the sound type travel in the intent to
          // SetRingtoneService; onStart registers a receiver for its RINGTONE_SET and ERROR
          // actions.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.bellalor.hiebinnova.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.bellalor.hiebinnova.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.bellalor.hiebinnova.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = findViewById(R.id.time_total);
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Starts a track through the service. The playlist's current index is set first; then the index
   * must name an item in the adapter's playlist and a service must exist, or nothing more happens.
   * startService keeps the player running after the screen unbinds.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (((adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setResumePlayback(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.bellalor.hiebinnova.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updatePlayerUi look it up and write the now-playing
      // text, which it skips while a view is cached and the title holds text other than no_track.
      this.trackTitleView = null;
      // When not bound, the play intent doubles as the bind intent and onServiceConnected
      // refreshes the bar; otherwise the bar is refreshed now.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = findViewById(R.id.time_current);
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Gives "audio_event".
   */
  private static String getAnalyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only RingtoneManager's ringtone, notification and alarm types. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameRes;
    if (soundType != RingtoneManager.TYPE_ALARM)
    {
      switch (soundType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        nameRes = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameRes = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      nameRes = R.string.alarm_sound;
    }
    return getString(nameRes);
  }

  /**
   * statusText is stored before the view check, so a title set while the view is missing is still
   * saved and shown after a restore.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = findViewById(R.id.track_title);
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Rebuilds the playlist from the track resource arrays in the playlist manager service and saves
   * it to the playlist file afterwards. The template goes through the static setCurrentPlaylist,
   * so it is set before startService. The key matches the one used in onCreate.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.bellalor.hiebinnova.Audio295713.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio295713_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.key = "Audio295713/playlist_777740_595773_295713";
    builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The static slot must hold the template before the service starts, since the intent carries
    // only resource ids, the file name and a flag.
    Audio295713_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295713_track_files);
    intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295713_track_titles);
    intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295713_track_descriptions);
    intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295713_track_types);
    intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME", "Audio295713_playlist.json");
    // The manager is asked to save to the same file name that loadPlaylist passes.
    intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stops when the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    startRefreshSpinner();
  }

  /**
   * Puts the current playlist into the list and handles pending autoplay. The first call creates
   * the adapter; later calls swap its playlist. The list scrolls back to the "listIndex" that
   * savePlaybackState stored in this activity's own preferences.
   */
  private void refreshPlaylistAdapter()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    // Autoplay needs both a playlist and a service; when either is missing the requests stay for
    // onServiceConnected.
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Playing starts only when the player is stopped, or paused on a different playlist, so a
        // track already playing or paused here is not restarted. For example, with the service
        // playing another playlist the request is dropped without playing anything.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!same)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without a pending request nothing more happens.
        if (!this.playOnStart)
          return;
        boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!same)))
          playTrack(0);
      }
      this.playOnStart = false;
    }
  }

  /**
   * A named prefs file, separate from this activity's getPreferences file; it holds the
   * "PLAYLIST_MODE" and "REPEAT_MODE" values.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.bellalor.hiebinnova.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the repeat mode from prefs, defaulting to OFF when unset. Because of that default, the
   * playlist and service fallbacks are reached only when getPrefs returns null. valueOf throws on
   * a stored name that is not a RepeatMode constant.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode;
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same scheme as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode;
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Called from onPause and before a refresh. Stores the first fully visible row, or 0 when none
   * is, as "listIndex", plus the playlist's player state and current index; nothing is saved
   * without a layout manager.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The central check of this screen: true only when a service exists and its playlist isSameAs
   * the screen's. Buttons, seek bar, blinking and player broadcasts act on the player only while
   * it holds.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Before Android 6.0 the right is granted at install, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * A missing TelephonyManager counts as having a radio. Phone type NONE means no radio.
   */
  private boolean hasCellRadio()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * The refresh item's action view becomes a ProgressBar; stopRefreshSpinner sets it back to null
   * to restore the icon.
   */
  private void startRefreshSpinner()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      this.refreshMenuItem.setActionView(new ProgressBar(this));
      pending = false;
    }
    else
    {
      // menu not created yet; start once it is
      pending = true;
    }
    this.refreshSpinning = pending;
  }

  /**
   * Zeroes the bar and the elapsed time; the Stopped broadcast uses it.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Also clears the pending flag, so a spinner asked for before the menu existed is dropped.
   */
  private void stopRefreshSpinner()
  {
    if (this.refreshMenuItem != null)
      this.refreshMenuItem.setActionView(null);
    this.refreshSpinning = false;
  }

  /**
   * Brings the player bar in line with the service. When it plays this playlist the bar is
   * enabled, its maximum is the track duration, position and times are filled, the ticker runs
   * while playing, and a listener seeks on user drags. Otherwise everything resets to the no-track
   * state and the list redraws. Nothing happens when the layout has no seek bar.
   */
  private void updatePlayerUi()
  {
    // Looked up on every call, since onStop clears the field.
    this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isTrackLoaded())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The now-playing text is written only when no title view is cached or the title is
          // unset or no_track, so text set by broadcasts, such as an error message, is not
          // overwritten.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getCurrentPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          // A duration of -1 shows "0:00".
          int duration = this.audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressTicker, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags act; calls to setProgress from the code also reach this method with
            // fromUser false. The time text follows the thumb even when the service plays another
            // playlist, but only a match seeks.
            if ((fromUser) && (Audio295713.this.audioService != null))
            {
              if (Audio295713.this.isPlayingPlaylist())
                Audio295713.this.audioService.seekTo(progress);
              Audio295713.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // The list redraws so no row keeps a playing mark.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * The playlist goes through the static setCurrentPlaylist, which is set before the service
   * starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.bellalor.hiebinnova.Audio295713.PlaylistManager.action.SAVE", null, this, Audio295713_PlaylistManager.class);
    intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME", "Audio295713_playlist.json");
    Audio295713_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * The running flag keeps a second call from posting the task twice; the first tick comes after
   * the timer's interval.
   */
  private void startBlinking()
  {
    if (this.blinkTimer != null)
    {
      BlinkTimer timer = this.blinkTimer;
      if (!timer.running)
      {
        timer.handler.postDelayed(timer.task, timer.interval);
        timer.running = true;
      }
    }
  }

  private void stopBlinking()
  {
    // Without the time view the timer is left as it is; with it, the view ends visible so a stop
    // never leaves the time hidden.
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      BlinkTimer timer = this.blinkTimer;
      timer.handler.removeCallbacks(timer.task);
      timer.running = false;
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both indicators are painted from the stored modes.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  public final void onTrackClick(int index)
  {
    // Negative indexes are ignored.
    if (index < 0)
      return;
    playTrack(index);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the per-track context menu. Each entry's group id names the action and its item id
   * carries the track index, which onContextItemSelected decodes. Group 6 is track info, 1 to 3
   * set sounds, and 4 shares.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Info is offered only for an existing item; a null item gets a generic header.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Hidden without a phone radio, matching setAsSound's refusal of a ringtone there.
      if ((this.contextRingtoneEnabled) && (hasCellRadio()))
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      if (this.contextNotificationEnabled)
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      if (this.contextAlarmEnabled)
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      if (this.contextShareEnabled)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      if (item != null)
      {
        // Groups 11 to 19 are offered only where onContextItemSelected acts on them.
        boolean current = isPlayingPlaylist() && this.playlist.isCurrent(index);
        boolean cached = (this.cacheService != null) && this.cacheService.isCached(item.uri);
        CacheItem.Status status = this.cacheService != null ? this.cacheService.getItem(item.uri).status : null;
        // For the current track, paused gives Resume, playing gives Pause, and any other state
        // gives Play; Stop is added unless stopped. Other tracks always get Play.
        if (current && this.audioService.isPaused())
          menu.add(15, index, 0, R.string.audio_context_menu_resume);
        else if (!(current && this.audioService.isPlaying()))
          menu.add(14, index, 0, R.string.audio_context_menu_play);
        if (current && this.audioService.isPlaying())
          menu.add(16, index, 0, R.string.audio_context_menu_pause);
        if (current && !this.audioService.isStopped())
          menu.add(17, index, 0, R.string.audio_context_menu_stop);
        // Offered for the current track, which can seek, or when the cache service can reset the
        // stored progress.
        if (!item.type.isLiveStream() && (current || (this.cacheService != null)))
          menu.add(18, index, 0, R.string.audio_context_menu_play_from_start);
        // The service downloads and deletes only while connected, and ignores a uri it is
        // already downloading.
        boolean downloading = (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
        boolean connected = ConnectivityChecker.isConnected();
        // Download entries need a downloadable, non-live, uncached track with no download queued
        // or running, and a connection.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading && connected)
        {
          menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
          menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        if (cached && connected)
          menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio295713_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The same array onCreate searches for this activity's index.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 is the write-settings screen from requestWriteSettingsPermission. With the right
   * granted and a job pending, the storage permission step follows; without the right the job is
   * dropped. The superclass is called for every code.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          saveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player bar. Play hands the playlist to the service and starts the playlist's
   * current track, or 0 without a playlist; pause and stop go to the service. Prev and next drive
   * the service when it plays this playlist and otherwise only move the list's current index.
   * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          // Giving the playlist on every play makes the button start this screen's list even when
          // the service held another one.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.bellalor.hiebinnova.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.bellalor.hiebinnova.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isPlayingPlaylist())
          {
            startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            return;
          }
          // Without playback of this list, only the selection moves and the rows redraw.
          if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingPlaylist())
          {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null)
          {
            this.playlist.next(Playlist.NextReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            return;
          default:
            return;
          }
        }
      }
    }
  }

  /**
   * Dispatches context menu entries by group id, with the item id as track index. Group 6 opens
   * dialog 3 for track info. Groups 1 to 3 check the write-settings right, then the storage
   * permission, and use the group id as request code. Handled and ignored entries alike return
   * true; only an item id of -1 or a group unknown to the inner switch reaches the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        // Inside the inner switch a plain break falls through to the analytics lines, while "break
        // groups" leaves both switches and returns true without them; only cases 11, 14 and 15 use
        // the plain break.
        groups: switch (groupId)
        {
        case 1:
          if (this.contextRingtoneEnabled)
          {
            if (canWriteSettings())
            {
              saveWithPermission(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2:
          if (this.contextNotificationEnabled)
          {
            if (canWriteSettings())
            {
              saveWithPermission(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3:
          if (this.contextAlarmEnabled)
          {
            if (canWriteSettings())
            {
              saveWithPermission(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4:
          if (this.contextShareEnabled)
          {
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null)
              {
                String description = describeTrack(track);
                // An empty description falls back to listening_to with this screen's title.
                String shareText = description.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : description;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;
        default:
          switch (groupId)
          {
          case 11:
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
              {
                // A fresh request code per download keeps the PendingIntent from matching an
                // earlier one, since extras do not count when the system matches PendingIntents.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = track.title;
                // This play intent is fired when the download completes; it carries the track
                // index, player type 0, the playlist id, the manager's action prefix and the title
                // when present.
                Intent playIntent = new Intent("com.bellalor.hiebinnova.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.bellalor.hiebinnova.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.bellalor.hiebinnova.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                  playIntent.putExtra("com.bellalor.hiebinnova.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.bellalor.hiebinnova.extra.PLAYLIST_MANAGER_PREFIX", Audio295713_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty()))
                  playIntent.putExtra("com.bellalor.hiebinnova.extra.TITLE", title);
                Intent loadIntent = Audio295713_PlaylistManager.createLoadIntent(this, "Audio295713_playlist.json");
                // A load intent for the saved playlist file is embedded as its own PendingIntent,
                // under another fresh request code.
                playIntent.putExtra("com.bellalor.hiebinnova.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                // FLAG_IMMUTABLE: from target SDK 31 a PendingIntent must state its mutability.
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                if (autoplayIntent != null)
                {
                  // The bound service queues the download with autoplay; without it the same
                  // request goes to AudioCacheService as a DOWNLOAD intent.
                  if (this.cacheService != null)
                  {
                    this.cacheService.download(track.uri, false, true, autoplayIntent);
                    break;
                  }
                  Intent downloadIntent = new Intent("com.bellalor.hiebinnova.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.bellalor.hiebinnova.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.bellalor.hiebinnova.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.bellalor.hiebinnova.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break groups;
          case 12:
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream()))
              {
                if (this.cacheService != null)
                {
                  this.cacheService.download(track.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.bellalor.hiebinnova.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.bellalor.hiebinnova.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.bellalor.hiebinnova.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break groups;
          case 13:
            // A cancel request is sent only while the cache map reports the uri as queued or
            // downloading; FileDownloader gets the uri, the current time and the cache file name.
            if ((this.playlist != null) && (this.cacheService != null))
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null)
              {
                AudioCacheService service = this.cacheService;
                String uri = track.uri;
                if ((service.audioCacheMap != null) && (uri != null) && (uri.length() > 0))
                {
                  CacheItem.Status status = service.audioCacheMap.getStatus(uri);
                  if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                  {
                    Intent cancelIntent = new Intent("com.bellalor.hiebinnova.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.bellalor.hiebinnova.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.bellalor.hiebinnova.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.bellalor.hiebinnova.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                    service.startService(cancelIntent);
                    return true;
                  }
                }
              }
            }
            break groups;
          case 14:
          case 15:
            // Resume and Play both go through playTrack, which hands over the playlist and the
            // index.
            playTrack(itemId);
            break;
          case 16:
            // Pause and stop apply only to the current track of the playlist the service plays;
            // startPosition and the resume flag are reset before the request.
            if ((this.audioService != null) && (this.playlist != null)
                && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setResumePlayback(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          case 17:
            if ((this.audioService != null) && (this.playlist != null)
                && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
            {
              this.audioService.startPosition = 0;
              this.audioService.setResumePlayback(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          // For the current track the player seeks to 0 and the stored progress resets; for
          // another track only the stored progress resets, which needs the cache service. The rows
          // redraw when anything changed.
          case 18:
            if ((this.audioService != null) && (this.playlist != null))
            {
              if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(itemId)))
              {
                this.audioService.startPosition = 0;
                this.audioService.setResumePlayback(false);
                this.audioService.seekTo(0);
                if (this.cacheService != null)
                  this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                changed = true;
              }
              else if (this.cacheService != null)
              {
                this.cacheService.setProgress(this.playlist.getTrackUri(itemId), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break groups;
          // Deletes the cached download, through the bound service or with a DELETE intent.
          case 19:
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null)
              {
                if (this.cacheService != null)
                {
                  this.cacheService.delete(track.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.bellalor.hiebinnova.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.bellalor.hiebinnova.extra.FROM_URI", track.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break groups;
          default:
            return super.onContextItemSelected(item);
          }
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null)
        {
          // The item is kept in gettingTrackInfo before showDialog(3), because onPrepareDialog
          // reads it to start the fetch.
          this.gettingTrackInfo = track;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, finds this
   * activity's index, restores saved state, and then gets the playlist. While the manager is
   * already loading or expanding, no new request is made; otherwise an expandable playlist is
   * loaded and a fixed one is built from the resource arrays at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio295713_activity_title);
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated view keep the id given in its layout.
      stub.setInflatedId(View.NO_ID);
      // A stub that inflates nothing is hidden.
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = findViewById(R.id.recycler);
    // Tells the list its own size does not depend on the adapter's contents.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Finds this class in activity_000_classes by full name. For example, an entry "Audio295713"
    // is prefixed with the package name and a dot, and its position becomes the index when that
    // equals the class name.
    if (this.activityIndex == -1)
    {
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String name = getClass().getName();
      String prefix = getPackageName() + ".";
      int index = -1;
      for (int n = 0; n < classNames.length; n++)
      {
        if (name.equals(prefix + classNames[n]))
        {
          index = n;
          break;
        }
      }
      this.activityIndex = index;
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // Track info counts as being restored when dialog 2 was showing or a fetch was pending; the
      // playlist load below then asks for a maximum age of 0 instead of a day.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.gettingTrackInfo != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      // These three flags restore the refresh state so the menu built later matches it.
      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // A recreated screen has already played the AutoPlayTrack extra.
    if ((intent != null) && (savedInstanceState == null))
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    // Cleared before the playlist work, so no play of track 0 is pending.
    this.playOnStart = false;
    // A job already under way reports through the receiver registered in onStart, so no second one
    // is started.
    if (!Audio295713_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio295713/playlist_777740_595773_295713";
        builder.source = Playlist.Builder.Source.RESOURCES;
        Resources resources = getResources();
        builder.setTracks(resources.getStringArray(R.array.Audio295713_track_files),
            resources.getStringArray(R.array.Audio295713_track_titles),
            resources.getStringArray(R.array.Audio295713_track_descriptions),
            resources.getStringArray(R.array.Audio295713_track_types));
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Key, modes and owner match expandPlaylist's template, so both paths produce playlists
        // under the same key.
        this.playlist = builder.build();
        // The resource playlist is ready now, so the list fills at once; if the service is not
        // bound yet, autoplay waits for onServiceConnected.
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // A fresh start reads the expandable flag; a recreated screen keeps the saved one.
      if (savedInstanceState == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
      if (Audio295713_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    // The volume keys control playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // Colours come from the toolbar theme until onToolbarSwatchReady supplies a text colour.
    applyColorTheme(-1);
  }

  /**
   * Creates the managed dialogs once; onPrepareDialog fills them on every show. Dialog 2 shows
   * track info and keeps its view in trackInfoView; dialog 3 is an indeterminate progress dialog
   * while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);
      return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio295713.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio295713.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the wait stops the fetch and discards the dialog, so a new request starts
      // fresh; with no task it does nothing.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Audio295713.this.infoTask != null)
          {
            Audio295713.this.infoTask.cancel(true);
            Audio295713.this.infoTask = null;
            Audio295713.this.gettingTrackInfo = null;
            Audio295713.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Shows the share item as an icon or removes it, keeps the refresh item only when
   * needRefreshAction is set, and starts a spinner asked for earlier. The superclass receives the
   * inflater and menu with false as third argument.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning)
        startRefreshSpinner();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // The content ad is loaded again into the same layout as in onCreate.
    AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.gettingTrackInfo = null;
    // Only the reference is dropped here; unbinding happens in onStop.
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handles the options menu. Items that report false, including the shuffle entries after they
   * have applied their mode, also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is stored first, then the playlist is rebuilt from resources behind a
      // spinner.
      savePlaybackState();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // Repeat entries act only with a playlist; otherwise they pass to the superclass.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
      String text = "";
      // With a track loaded, the text is listening_to with the service's now-playing text, then a
      // space and the uri for a shareable url; otherwise the playlist's current track is
      // described. An empty result falls back to the screen title.
      if ((this.audioService != null) && (this.audioService.isTrackLoaded()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareableUrl()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = describeTrack(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saved on every pause; refreshPlaylistAdapter reads the row back.
    savePlaybackState();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 fills each section and hides its heading, line and text together when the value is
   * empty. Dialog 3 starts the fetch for gettingTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Every show refills the dialog from the fields, so after a restore the same text appears.
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
        // Each of the five sections, artist, album, year, station info and description, follows
        // one rule: a non-empty value shows heading, line and text, and an empty one hides all
        // three.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // restore the scroll position once the layout is done
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio295713.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem pendingItem = this.gettingTrackInfo;
      if (pendingItem != null)
      {
        // A live stream queries station info unless its url equals lastBadStatusUrl, in which case
        // the dialog opens with none().
        if (pendingItem.type.isLiveStream())
        {
          if (isNewStatusUrl(pendingItem.uri))
          {
            this.gettingTrackInfo = pendingItem;
            // The task is kept in infoTask so cancelling dialog 3 can stop it.
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new ShoutcastInfoCallback(this, pendingItem));
            this.infoTask = shoutcastTask;
            shoutcastTask.execute(pendingItem.uri);
            return;
          }
          showTrackInfo(pendingItem, ShoutcastInfo.none());
          return;
        }
        // Non-live tracks share one listener for asset and url fetches; it fills album, artist and
        // year, falls back to the item title for a missing title, clears station info and swaps
        // the dialogs.
        this.gettingTrackInfo = pendingItem;
        MetadataTask.Listener metadataListener = new MetadataTask.Listener()
        {
          @Override
          public void onMetadataLoaded(String title, String album, String artist, String year)
          {
            Audio295713.this.infoTask = null;
            Audio295713.this.gettingTrackInfo = null;
            Audio295713.this.removeDialog(3);
            Audio295713.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : pendingItem.title;
            Audio295713.this.trackInfoAlbum = album;
            Audio295713.this.trackInfoArtist = artist;
            Audio295713.this.trackInfoYear = year;
            Audio295713.this.trackInfoShoutcast = "";
            Audio295713.this.trackInfoDescription = pendingItem.description;
            Audio295713.this.trackInfoScrollY = 0;
            Audio295713.this.showingTrackInfo = true;
            Audio295713.this.showDialog(2);
          }
        };
        // Asset tracks are opened inside the playlist folder. For example, folder "audio" and uri
        // "a.mp3" give "audio/a.mp3"; a null or empty folder, or a playlist still loading after a
        // restart, uses the uri alone.
        if (pendingItem.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
          this.infoTask = assetTask;
          try
          {
            String uri = pendingItem.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            // openFd throws IOException for a missing or unreadable asset; the dialog then shows
            // the item's own title and description through showTrackInfo with null info.
            assetTask.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.infoTask = null;
            this.gettingTrackInfo = null;
            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio295713.this.showTrackInfo(pendingItem, null);
                }
              });
            }
            return;
          }
        }
        // Any other track reads its tags from its uri.
        UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
        this.infoTask = urlTask;
        urlTask.execute(pendingItem.uri);
        return;
      }
      // Without an item the waiting dialog is removed on the next handler turn, since no fetch
      // would end it.
      if (this.handler != null)
      {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio295713.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries for the stored shuffle and repeat modes each time the menu is about
   * to show.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode)
        {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from saveWithPermission and set the pending track as ringtone,
    // notification or alarm sound when granted. An empty result array does nothing.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The job ends here whatever the answer, including for codes passed to the superclass.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * An expandable playlist is refreshed when the screen comes back: re-expanded when the manager's
   * last status was EXPANDED, reloaded with a day's maximum age when SAVED, and left alone
   * otherwise.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.onActivityRestart();
      PlaylistManagerStatus status = Audio295713_PlaylistManager.getStatus(this);
      if (status == PlaylistManagerStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistManagerStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change in progress; onPause clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the info dialog contents, the pending fetch item and the refresh flags. The scroll
   * offset is read from the dialog only while it shows; otherwise no offset is written and
   * onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.gettingTrackInfo != null)
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
    outState.putString("LastBad7Html", this.lastBadStatusUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player with a START intent and player type 0, binds the cache, registers the three
   * local receivers and refreshes the bar. The binding and registration steps run only when not
   * already done, so repeated starts add no second binding or receiver.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding is set before bindService so a second onStart before the connection arrives
    // does not bind again.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.bellalor.hiebinnova.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.bellalor.hiebinnova.extra.PLAYER_TYPE", 0);
      bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound)
      bindService(new Intent(AudioCacheService.ACTION_START_SERVICE, null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.bellalor.hiebinnova.broadcast.STATE_CHANGED");
      filter.addAction("com.bellalor.hiebinnova.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.bellalor.hiebinnova.broadcast.POSITION_CHANGED");
      filter.addAction("com.bellalor.hiebinnova.broadcast.TRACK_CHANGED");
      filter.addAction("com.bellalor.hiebinnova.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered through LocalBroadcastManager, so only broadcasts sent within this app's
      // process reach it.
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.bellalor.hiebinnova.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.bellalor.hiebinnova.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
    // Shows what the held service reference reports until the connection callback refreshes it
    // again.
    updatePlayerUi();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
   * cancels the sync task, unbinds both services, unregisters the receivers, forgets cached views
   * and stops the spinner.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio295713_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.syncTask != null)
    {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    // Unbinds also while still binding, because bindService has been called either way.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
      this.cacheService = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // These views are looked up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // A background of -1 leaves the controls as they are; the text colour goes to applyColorTheme,
    // where -1 means the toolbar theme colour.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    applyColorTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; its onReceive
   * takes no action on them.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * getCurrentPlaylist hands over the playlist the manager produced.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // Decided before this.playlist is replaced: the player is updated directly only when it
        // exists and holds no playlist or one that isSameAs the old screen playlist.
        if ((Audio295713.this.audioService == null)
            || ((Audio295713.this.audioService.getPlaylist() != null) && (!Audio295713.this.audioService.getPlaylist().isSameAs(Audio295713.this.playlist))))
          updateService = false;
        // The stored modes override whatever the loaded file holds.
        Playlist.RepeatMode repeatMode = Audio295713.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio295713.this.getShuffleMode();
        Playlist loadedPlaylist = Audio295713_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio295713.this.playlist = loadedPlaylist;
          Audio295713.this.playlist.repeatMode = repeatMode;
          Audio295713.this.playlist.shuffleMode = shuffleMode;
          Audio295713.this.restoreServicePlaylist(Audio295713.this.playlist);
          Audio295713.this.refreshPlaylistAdapter();
          Audio295713.this.updateModeIndicators();
          // The loaded playlist is saved back right away through the manager.
          Audio295713.this.savePlaylist();
          if (updateService)
          {
            Audio295713.this.audioService.setPlaylist(Audio295713.this.playlist);
            Audio295713.this.audioService.startPosition = 0;
          }
          Audio295713.this.updatePlayerUi();
          // A paused track of this playlist resumes the blinking time.
          if ((Audio295713.this.audioService != null) && (Audio295713.this.isPlayingPlaylist())
              && (Audio295713.this.audioService.getState() == AudioService.State.Paused))
            Audio295713.this.startBlinking();
        }
        return;
      }
      // With no saved playlist, it is expanded from the resource arrays, which shows the spinner.
      if ("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio295713.this.expandPlaylist();
        return;
      }
      if ("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio295713.this.audioService == null)
            || ((Audio295713.this.audioService.getPlaylist() != null) && (!Audio295713.this.audioService.getPlaylist().isSameAs(Audio295713.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio295713.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio295713.this.getShuffleMode();
        Playlist expandedPlaylist = Audio295713_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio295713.this.playlist = expandedPlaylist;
          Audio295713.this.playlist.repeatMode = repeatMode;
          Audio295713.this.playlist.shuffleMode = shuffleMode;
          Audio295713.this.restoreServicePlaylist(Audio295713.this.playlist);
          Audio295713.this.refreshPlaylistAdapter();
          Audio295713.this.updateModeIndicators();
          if (updateService)
          {
            Audio295713.this.audioService.setPlaylist(Audio295713.this.playlist);
            Audio295713.this.audioService.startPosition = 0;
          }
        }
        // The spinner stops even when no playlist came back.
        Audio295713.this.stopRefreshSpinner();
        return;
      }
      // PLAYLIST_SAVED needs nothing. For ERROR the status extra is parsed with valueOf, which
      // throws on an unknown name; only ERROR_EXPANDING acts, stopping the spinner, while loading
      // and saving errors are ignored.
      if ((!"com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.bellalor.hiebinnova.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio295713.this.stopRefreshSpinner();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Applies player broadcasts to the bar, but only while the service plays this playlist;
   * otherwise every broadcast is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio295713.this.isPlayingPlaylist())
        return;
      if ("com.bellalor.hiebinnova.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.bellalor.hiebinnova.extra.STATE");
        // STATE_CHANGED carries the state's name, which valueOf maps back to AudioService.State.
        switch (AudioService.State.valueOf(state))
        {
        // Preparing shows the now-playing text and the pause button at position 0; Stopped clears
        // the bar and blanks a real title; Playing refreshes everything, which restarts the
        // ticker; Paused shows play and blinks the time.
        case Preparing:
          if (Audio295713.this.audioService != null)
            Audio295713.this.setTrackTitle(Audio295713.this.audioService.getNowPlayingText());
          Audio295713.this.updatePlayPauseButtons(true);
          Audio295713.this.stopBlinking();
          if (Audio295713.this.seekBar != null)
            Audio295713.this.seekBar.setProgress(0);
          Audio295713.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          Audio295713.this.resetSeekBar();
          Audio295713.this.updatePlayPauseButtons(false);
          Audio295713.this.stopBlinking();
          if ((Audio295713.this.statusText != null) && (!Audio295713.this.statusText.equals(Audio295713.this.getString(R.string.no_track))))
            Audio295713.this.setTrackTitle("");
          break;
        case Playing:
          Audio295713.this.updatePlayerUi();
          Audio295713.this.updatePlayPauseButtons(true);
          Audio295713.this.stopBlinking();
          break;
        case Paused:
          Audio295713.this.updatePlayPauseButtons(false);
          Audio295713.this.startBlinking();
          break;
        default:
          break;
        }
        // Each state change redraws the rows so their marks follow.
        RecyclerView.Adapter adapter = Audio295713.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.bellalor.hiebinnova.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio295713.this.seekBar != null)
        {
          // The position extra defaults to 0.
          int position = intent.getIntExtra("com.bellalor.hiebinnova.extra.SEEK_POSITION", 0);
          Audio295713.this.seekBar.setProgress(position);
          Audio295713.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.bellalor.hiebinnova.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.bellalor.hiebinnova.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes no_track. While stopped with a real title shown, new text
        // becomes an empty title, keeping the bar blank after a stop.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio295713.this.audioService != null) && (Audio295713.this.audioService.getState() == AudioService.State.Stopped)
              && (Audio295713.this.statusText != null)
              && (!Audio295713.this.statusText.equals(Audio295713.this.getString(R.string.no_track))))
            text = "";
        }
        else
        {
          text = Audio295713.this.getString(R.string.no_track);
        }
        Audio295713.this.setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED needs nothing here; ERROR shows its message, when present, in place of the
      // title.
      if ((!"com.bellalor.hiebinnova.broadcast.TRACK_CHANGED".equals(action))
          && ("com.bellalor.hiebinnova.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.bellalor.hiebinnova.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Audio295713.this.setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Reconciles the cache record of every track with the files on storage and with what the player
   * is doing, off the main thread; onPostExecute redraws the list when anything changed. The loop
   * checks isCancelled before each track, so onStop's cancel ends it early.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio295713 activity;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      // Activity fields are read directly, so activity must be set before execute.
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.cacheService != null))
      {
        String storageState = Environment.getExternalStorageState();
        // A read-only mount still counts, since only the existence of the cached file is checked.
        boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(storageState)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
        // Queued tracks are handed to the downloader again only when this is true.
        boolean canDownload = NetworkPolicy.canDownload();
        if (this.activity.audioService != null)
        {
          // With a player, each track is also matched against the playing item; when another
          // playlist plays, playingThis is false and no track is treated as current.
          boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (playingThis)
            currentItem = this.activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int n = 0; (n < count) && (!isCancelled()); n++)
          {
            AudioItem track = this.activity.playlist.getItem(n);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent;
              // Tracks match when both uris are present and equal after AudioItem.normalizeUri,
              // ignoring case.
              if ((currentItem != null) && (track.uri != null) && (currentItem.uri != null))
                isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
              else
                isCurrent = false;
              if (this.activity.cacheService.containsKey(uri))
              {
                CacheItem cached = this.activity.cacheService.getItem(uri);
                // A record marked downloaded loses the mark when storage is unavailable or the
                // file is missing; a record with status DOWNLOADED but no mark gains it when the
                // file exists, or drops to NONE.
                if (cached.downloaded)
                {
                  if (!((storageAvailable) && (this.activity.isCachedFileAvailable(cached.fileName))))
                  {
                    this.activity.cacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                else if (cached.status == CacheItem.Status.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cached.fileName)))
                    this.activity.cacheService.setCached(uri, true);
                  else
                    this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                  changed = true;
                }
                CacheItem.Status status = cached.status;
                // Queued tracks go to the downloader again when downloads are allowed; otherwise a
                // record left PLAYING or STREAMING for a track that is not the current one becomes
                // STOPPED.
                if ((canDownload) && (status == CacheItem.Status.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLiveStream()))
                    this.activity.cacheService.download(track.uri);
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                    && ((!playingThis) || (!isCurrent)))
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current track's record follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused. In any other state the record is left as it is.
              if ((playingThis) && (isCurrent))
              {
                CacheItem.Status newStatus;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                    newStatus = CacheItem.Status.STREAMING;
                  else
                    newStatus = CacheItem.Status.PLAYING;
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  newStatus = CacheItem.Status.PAUSED;
                }
                this.activity.cacheService.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player only the download marks are checked; play states are left alone.
          int count = this.activity.playlist.size();
          changed = false;
          for (int n = 0; (n < count) && (!isCancelled()); n++)
          {
            AudioItem track = this.activity.playlist.getItem(n);
            if (track != null)
            {
              String uri = track.uri;
              if (this.activity.cacheService.containsKey(uri))
              {
                CacheItem cached = this.activity.cacheService.getItem(uri);
                if (cached.downloaded)
                {
                  // Skipped when the marked file still exists, so changed stays as it was for this
                  // track.
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cached.fileName)))
                    continue;
                  this.activity.cacheService.setCached(uri, false);
                }
                else
                {
                  if (cached.status != CacheItem.Status.DOWNLOADED)
                    continue;
                  if ((storageAvailable) && (this.activity.isCachedFileAvailable(cached.fileName)))
                    this.activity.cacheService.setCached(uri, true);
                  else
                    this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      // true tells onPostExecute to redraw the list.
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // A cancelled task skips the redraw, as does a run that changed nothing.
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
