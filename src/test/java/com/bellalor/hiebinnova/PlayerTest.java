/*
 * Checks the audio player screen under Robolectric: tapping rows, the play, pause, next and
 * previous controls, seeking, shuffle and repeat modes, automatic play, handing over a playlist
 * the player does not hold, and playback errors. start installs the app offline and launches the
 * screen. Every ShadowMediaPlayer is given a 10 s track with a 10 ms preparation delay, and the
 * data source it opens is recorded, so a test can check whether the player streamed or played a
 * local copy. Commands sent through run are split on spaces and passed on to the host, which steps
 * the app between checks.
 */
package com.bellalor.hiebinnova;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = AudioHost.ManagedDialogs.class)
public class PlayerTest
{
  private final AudioHost host = new AudioHost();
  private DataSource source;
  /**
   * The source that is made unplayable; while null, every source plays.
   */
  private DataSource failing;
  /**
   * The shadow of the most recently created media player, used to raise an error on the track
   * being played.
   */
  private ShadowMediaPlayer media;

  /** The screen offline, its player, and a media player that records its source. */
  private AudioService start(int autoPlayTrack)
  {
    host.install(true);
    // MediaInfo(10000, 10) gives every source a 10000 ms duration and a 10 ms preparation delay.
    // Returning null for the failing source makes that source fail to prepare, and each source
    // offered is stored in source on the way.
    ShadowMediaPlayer.setMediaInfoProvider(s -> (source = s).equals(failing) ? null : new ShadowMediaPlayer.MediaInfo(10000, 10));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
    host.launch(autoPlayTrack);
    return host.service(AudioService.class.getName());
  }

  private void run(String... commands)
  {
    for (String command : commands)
      host.perform(command.split(" "));
  }

  private boolean shown(int id)
  {
    return host.activity().findViewById(id).getVisibility() == View.VISIBLE;
  }

  private String state(int row)
  {
    // The row's state text, trimmed, such as "Playing" or "Paused".
    return AudioHost.visibleText(host.row(row).findViewById(R.id.item_state)).trim();
  }

  @Test
  public void tapPlaysFromAssetCopyOrStream() throws Exception
  {
    AudioService player = start(-1);
    run("tap 0", "advance 3000");
    assertTrue(player.isPlaying() && !player.isStreaming());
    assertEquals("Sample tone", host.text(R.id.track_title));
    assertEquals("0:02 0:10", host.text(R.id.time_current) + " " + host.text(R.id.time_total));
    SeekBar bar = (SeekBar) host.activity().findViewById(R.id.seekbar);
    assertTrue(bar.getMax() == 10000 && bar.getProgress() > 2000);
    assertTrue(shown(R.id.pause) && !shown(R.id.play));
    assertEquals("Playing", state(0));
    // Row 1 is a remote track and has no cached copy yet, so tapping it must stream from its URI.
    String uri = player.getPlaylist().getTrackUri(1);
    run("tap 1");
    assertTrue(player.isStreaming());
    assertEquals(DataSource.toDataSource(uri), source);
    AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
    // Registers a cached copy of that URI in the cache map and creates the empty file, so the next
    // tap must play from the copy's path instead of streaming.
    cache.setFilename(uri, "copy.wav");
    cache.setCached(uri, true);
    new File(cache.getDirectory()).mkdirs();
    new File(cache.getPath(uri)).createNewFile();
    run("tap 1");
    assertTrue(player.isPlaying() && !player.isStreaming());
    assertEquals(DataSource.toDataSource(cache.getPath(uri)), source);
  }

  @Test
  public void pauseBlinksTheTimeAndPlayResumes()
  {
    AudioService player = start(-1);
    // Samples taken 500 ms apart while paused must differ in visibility but not in text, which is
    // how the blinking time is seen.
    run("tap 0", "advance 2000", "click pause", "advance 500");
    TextView time = (TextView) host.activity().findViewById(R.id.time_current);
    int visibility = time.getVisibility();
    String text = time.getText().toString();
    run("advance 500");
    assertNotEquals(visibility, time.getVisibility());
    assertEquals(text, time.getText().toString());
    assertTrue(player.isPaused() && shown(R.id.play) && !shown(R.id.pause));
    assertEquals("Paused", state(0));
    run("click play");
    assertTrue(player.isPlaying() && player.getCurrentPosition() >= 2000);
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void stopMenuEndsPlayback()
  {
    AudioService player = start(-1);
    run("tap 0", "advance 2000", "menu stop");
    assertTrue(player.isStopped() && !player.isTrackLoaded());
    assertEquals("No track", host.text(R.id.track_title));
    assertEquals("0:00", host.text(R.id.time_current));
    assertTrue(shown(R.id.play));
    assertEquals("Stopped", state(0));
  }

  @Test
  public void prevAndNextMovePlaybackOrWithoutItTheSelection()
  {
    AudioService player = start(-1);
    // With nothing playing, next and previous only move the selection and the player stays
    // stopped.
    run("click next", "click next", "click prev");
    assertTrue(player.isStopped());
    assertEquals(0, player.getPlaylist().getCurrentIndex());
    assertEquals("Stopped", state(0));
    assertEquals("No track", host.text(R.id.track_title));
    // After tapping row 2, next moves playback on to the following track, and two steps back land
    // on row 1.
    run("tap 2", "click next");
    assertTrue(player.isPlaying());
    assertEquals("Station playlist", host.text(R.id.track_title));
    run("click prev", "click prev");
    assertEquals("Remote sample", host.text(R.id.track_title));
    assertEquals("Playing", state(1));
  }

  @Test
  public void draggingTheSeekBarSeeksAndKeepsThePosition()
  {
    AudioService player = start(-1);
    run("tap 0", "advance 1000");
    SeekBar bar = (SeekBar) host.activity().findViewById(R.id.seekbar);
    // Calls the listener as a drag by the user would (fromUser true), moving to 6000 ms of the
    // 10000 ms track.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
    host.settle();
    assertEquals(6000, player.getCurrentPosition());
    assertEquals("0:06", host.text(R.id.time_current));
    String uri = player.getPlaylist().getTrackUri(0);
    AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
    assertEquals(6000, cache.getItem(uri).progress);
    run("advance 1000", "menu stop");
    // A tolerance of 20 ms allows for the stop landing slightly off the expected 7000 ms.
    assertEquals(7000, cache.getItem(uri).progress, 20);
    // With resume enabled, play starts again from the stored progress of about 7000 ms rather than
    // from 0.
    player.setResumePlayback(true);
    run("click play");
    assertEquals(7000, player.getCurrentPosition(), 20);
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenu()
  {
    AudioService player = start(-1);
    ImageView shuffle = (ImageView) host.activity().findViewById(R.id.indicator_shuffle);
    ImageView repeat = (ImageView) host.activity().findViewById(R.id.indicator_repeat);
    run("click indicator_shuffle");
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    // Only shuffle is on, so its indicator is tinted differently from repeat; once repeat is on as
    // well, both tints match.
    assertNotEquals(repeat.getColorFilter(), shuffle.getColorFilter());
    run("click indicator_repeat");
    assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    assertEquals(repeat.getColorFilter(), shuffle.getColorFilter());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    run("menu repeat_mode_all", "menu shuffle_mode_off");
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    // Recreating the activity checks that the repeat mode was stored in the activity's preferences
    // and is shown again afterwards.
    host.controller.recreate();
    host.settle();
    assertEquals("ALL_TRACKS", host.activity().getSharedPreferences("com.bellalor.hiebinnova.AudioActivity", 0).getString("REPEAT_MODE", ""));
    assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) host.activity().findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void trackEndObeysRepeatMode()
  {
    AudioService player = start(-1);
    // Row 3 is the last track; 11000 ms passes the 10000 ms length. Without repeat, playback stops
    // and stays on that row.
    run("tap 3", "advance 11000");
    assertTrue(player.isStopped());
    assertEquals(3, player.getPlaylist().getCurrentIndex());
    run("menu repeat_mode_single", "tap 3", "advance 11000");
    assertTrue(player.isPlaying());
    assertEquals("Station playlist", host.text(R.id.track_title));
    // Repeat all, with another 10 s, wraps past the last track back to row 0.
    run("menu repeat_mode_all", "advance 10000");
    assertEquals("Sample tone", host.text(R.id.track_title));
    assertEquals("Playing", state(0));
  }

  @Test
  public void autoPlayTrackPlaysOnceBoundAndStateSurvivesRecreation()
  {
    AudioService player = start(1);
    assertTrue(player.isPlaying());
    assertEquals("Remote sample", host.text(R.id.track_title));
    run("tap 0", "advance 2000", "click pause", "recreate");
    assertTrue(player.isPaused());
    assertEquals(0, player.getPlaylist().getCurrentIndex());
    assertEquals("Sample tone", host.text(R.id.track_title));
    assertEquals("0:10", host.text(R.id.time_total));
    assertTrue(shown(R.id.play));
    assertEquals("Paused", state(0));
  }

  @Test
  public void playOfAPlaylistNotHeldLoadsItAndPlaysOnceHandedOver() throws Exception
  {
    AudioService player = start(-1);
    Playlist other = new Playlist();
    other.id = "other";
    other.items.add(new AudioItem("http://a/1.mp3", "One", "", AudioItem.Type.FILE));
    other.items.add(new AudioItem("http://a/2.mp3", "Two", "", AudioItem.Type.FILE));
    // Writes a two-track playlist "other" to other.json, which the play intent below names by id
    // and tells the player how to load.
    try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("other.json", 0)))
    {
      new Playlist.PlaylistFile(other).write(out);
    }
    Intent load = Audio295713_PlaylistManager.createLoadIntent(host.app, "other.json");
    // The player does not hold "other", so it must run the PendingIntent to load it and then play
    // index 1, "Two", once the playlist is handed over.
    host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
        .putExtra("com.bellalor.hiebinnova.extra.TRACK_INDEX", 1).putExtra("com.bellalor.hiebinnova.extra.PLAYLIST_ID", "other")
        .putExtra("com.bellalor.hiebinnova.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
    host.settle();
    assertTrue(player.isPlaying());
    assertEquals("other", player.getPlaylist().id);
    assertEquals("Two", player.getNowPlayingText());
  }

  @Test
  public void unplayableTrackEndsInErrorShownAsTitle()
  {
    AudioService player = start(-1);
    // Makes row 1's source unplayable, so tapping it fails at once and the title shows the error.
    failing = DataSource.toDataSource(player.getPlaylist().getTrackUri(1));
    run("tap 1");
    assertTrue(player.isStopped());
    assertEquals("Unable to play Remote sample", host.text(R.id.track_title));
    run("tap 0", "advance 1000");
    // Raises an error on the media player of the track already playing, which must also stop
    // playback and show the error title.
    media.invokeErrorListener(1, 0);
    host.settle();
    assertTrue(player.isStopped());
    assertEquals("Unable to play Sample tone", host.text(R.id.track_title));
  }
}
