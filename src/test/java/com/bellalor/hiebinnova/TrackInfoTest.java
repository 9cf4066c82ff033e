/*
 * Checks the screen's track info and share features. select opens a row's context menu and picks
 * the entries of one group, 6 for track info and 4 for share, and info then settles and reads the
 * dialog that follows the progress dialog. station runs a local HTTP server whose page becomes the
 * live stream row's status source. The tests cover metadata served through
 * ShadowMediaMetadataRetriever, dialogs that survive recreation, cancelling a fetch, remembering a
 * status-less URL and the share text, and the @After method stops both the sample servers and any
 * local server.
 */
package com.bellalor.hiebinnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = AudioHost.ManagedDialogs.class)
public class TrackInfoTest
{
  AudioHost host = new AudioHost();
  /**
   * Set only by station; stop closes it when a test created one.
   */
  HttpServer server;

  @After
  public void stop()
  {
    host.stopServers();
    if (server != null)
      server.stop(0);
  }

  Audio295713 start() throws Exception
  {
    host.install(true);
    host.serveSamples();
    return host.launch(-1);
  }

  AudioItem item(int row)
  {
    return ((PlaylistAdapter) ((RecyclerView) host.activity().findViewById(R.id.recycler)).getAdapter()).playlist.getItem(row);
  }

  void select(int row, int group)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(host.activity());
    host.row(row).createContextMenu(menu);
    // Items are matched by group id, and each match is passed to onContextItemSelected.
    for (int n = 0; n < menu.size(); n++)
      if (menu.getItem(n).getGroupId() == group)
        host.activity().onContextItemSelected(menu.getItem(n));
  }

  /** The info dialog that follows the progress dialog for a row's track info entry. */
  String info(int row)
  {
    select(row, 6);
    host.settle();
    List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
    // The dialog before the last one shown must be a ProgressDialog, which shows that the info was
    // fetched behind it and not shown at once.
    assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
    return AudioHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }

  @Test
  public void infoOfAnAssetARemoteFileAndALiveStream() throws Exception
  {
    // Every file descriptor the retriever receives maps to the key "asset", so the four tags added
    // below answer for the bundled track.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    String[] tags = { "Tone", "Artist", "Album", "2001" };
    int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
    for (int n = 0; n < 4; n++)
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), keys[n], tags[n]);
    // Only the artist is registered for the remote file, so its dialog keeps the row title "Remote
    // sample" and shows no album or year.
    ShadowMediaMetadataRetriever.addMetadata("http://localhost:8080/sample.wav", keys[1], "Remote artist");
    start();
    assertEquals("Track info Tone Artist Artist Album Album Year 2001 Description A short tone bundled with the app OK ", info(0));
    assertEquals("Track info Remote sample Artist Remote artist Description A sound file downloaded from a server OK ", info(1));
    assertEquals("Track info Live stream\n\nSample Song Station Online\nListeners: 3 of 100\nPeak listeners: 10\nMax listeners: 100\n"
        + "Bitrate: 128 kbps Description A live radio stream OK ", info(2));
    item(0).uri = "missing.wav";
    // With no readable file, the dialog falls back to the row's own title and description.
    assertEquals("Track info Sample tone Description A short tone bundled with the app OK ", info(0));
    // Recreated, the screen keeps what the dialog shows (Robolectric does not restore managed dialogs itself).
    host.controller.recreate();
    // showingTrackInfo survives recreation, and showing dialog 2 by hand rebuilds the same text.
    assertTrue(host.activity().showingTrackInfo);
    host.activity().showDialog(2);
    assertEquals("Track info Sample tone Description A short tone bundled with the app OK ",
        AudioHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
  }

  @Test
  public void anAssetInfoPendingWhenTheScreenTurnsIsFetchedWhileThePlaylistLoads() throws Exception
  {
    host.install(false);
    host.serveSamples();
    host.launch(-1);
    // Holding AsyncTasks on a paused executor keeps the info fetch from running until after
    // recreation.
    PausedExecutorService tasks = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(tasks);
    select(0, 6);
    host.controller.recreate();
    // Android restores the progress dialog, which Robolectric leaves to the test.
    host.activity().showDialog(3);
    // runAll lets the held fetch finish under the new activity, which must then show the asset's
    // info.
    tasks.runAll();
    host.settle();
    assertEquals("Track info Sample tone Description A short tone bundled with the app OK ",
        AudioHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
  }

  @Test
  public void cancellingTheProgressCancelsTheTask() throws Exception
  {
    Audio295713 activity = start();
    // The page answers only after one second, which leaves time to cancel before it arrives.
    station("1,1,1,1,1,1,Late", 1000);
    select(2, 6);
    MetadataTask task = activity.infoTask;
    ShadowDialog.getLatestDialog().cancel();
    host.settle();
    assertTrue(task.isCancelled());
    // Cancelling clears both infoTask and gettingTrackInfo, so a late answer has no task left to
    // deliver to.
    assertNull(activity.infoTask);
    assertNull(activity.gettingTrackInfo);
    // After the delayed page has answered, no info dialog may appear, and the progress dialog
    // stays the only one ever shown.
    Thread.sleep(1000);
    host.settle();
    assertFalse(activity.showingTrackInfo);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }

  /**
   * volatile because the server's handler thread reads page and counts hits while the test thread
   * writes and reads them.
   */
  volatile String page;
  volatile int hits;

  /** Serves the live stream row's station on this machine; its pages answer after delay ms. */
  String station(String body, int delay) throws Exception
  {
    page = body;
    // Port 0 lets the system choose a free port, which is read back for the row's URI.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      hits++;
      byte[] bytes = ("<html><body>" + page + "</body></html>").getBytes("UTF-8");
      try
      {
        Thread.sleep(delay);
      }
      catch (InterruptedException e)
      {
        // answers at once
      }
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    // Row 2 is pointed at the server, and the URL is returned so that lastBadStatusUrl can be
    // compared with it.
    return item(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  @Test
  public void aStationWithoutStatusIsNotAskedAgain() throws Exception
  {
    Audio295713 activity = start();
    String url = station("5,0,7,50,2,64,Song, Part 2", 0);
    // The page's fields map as shown: the first is listeners, a second of 0 gives Offline, the
    // third is peak and the fourth max, the sixth is bitrate, and everything after the sixth comma
    // is the song, so "Song, Part 2" keeps its comma.
    assertEquals("Track info Live stream\n\nSong, Part 2 Station Offline\nListeners: 5 of 50\nPeak listeners: 7\nMax listeners: 50\n"
        + "Bitrate: 64 kbps Description A live radio stream OK ", info(2));
    page = "No status here";
    assertEquals("Track info Live stream Description A live radio stream OK ", info(2));
    assertEquals(url, activity.lastBadStatusUrl);
    assertEquals("Track info Live stream Description A live radio stream OK ", info(2));
    // A page without status is remembered by its URL, and the third request for the same URL makes
    // no fetch, so the count stays at 2.
    assertEquals(2, hits);
  }

  String shared()
  {
    Intent sent = shadowOf(host.activity()).getNextStartedActivity();
    // Reads the intent the share started as its action plus EXTRA_TEXT.
    return sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void shareSendsTheListeningToText() throws Exception
  {
    start();
    shadowOf(host.activity()).clickMenuItem(R.id.share);
    // With no track playing or chosen, the share falls back to the app title.
    assertEquals("android.intent.action.SEND Listening to Audio", shared());
    AudioItem remote = item(1);
    // Each case sets artist, album and year; the non-empty ones go in parentheses after the title,
    // joined by ", ", and empty ones are dropped, so with none there are no parentheses; the track
    // URI follows.
    String[][] cases = { { "A", "B", "1999", "Remote sample (A, B, 1999) " }, { "", "B", "1999", "Remote sample (B, 1999) " },
        { "", "", "1999", "Remote sample (1999) " }, { "A", "", "", "Remote sample (A) " }, { "", "", "", "Remote sample " } };
    for (String[] c : cases)
    {
      remote.artist = c[0];
      remote.album = c[1];
      remote.year = c[2];
      select(1, 4);
      assertEquals("android.intent.action.SEND Listening to " + c[3] + remote.uri, shared());
    }
    // Only the year is restored, so the stopped case below reads "(1999)".
    remote.year = "1999";
    // Playing: the player's now playing text; stopped: the current track described.
    host.perform("tap", "1");
    shadowOf(host.activity()).clickMenuItem(R.id.share);
    // While the track plays, the text is the player's now playing line: the title and URI with no
    // details.
    assertEquals("android.intent.action.SEND Listening to Remote sample " + remote.uri, shared());
    host.perform("menu", "stop");
    shadowOf(host.activity()).clickMenuItem(R.id.share);
    assertEquals("android.intent.action.SEND Listening to Remote sample (1999) " + remote.uri, shared());
    remote.title = "";
    select(1, 4);
    // With an empty title, the text is the URI alone.
    assertEquals("android.intent.action.SEND Listening to " + remote.uri, shared());
    select(0, 4);
    // The bundled asset is shared by its title alone, with no URI.
    assertEquals("android.intent.action.SEND Listening to Sample tone", shared());
  }
}
