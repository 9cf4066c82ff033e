/*
 * Tests the playlist manager service and the screen that uses it: loading, saving and expanding
 * the playlist file, the refresh spinner, cancelling, and how the expander turns PLS and M3U
 * entries into their streams. The manager's state is read through getStatus and is set directly in
 * the shared preferences, so run and settle can wait for a final status. Local HttpServer
 * instances stand in for playlist and stream hosts, and the @After step stops the screen, the
 * host's servers and the test's own server.
 */
package com.bellalor.hiebinnova;

import static com.bellalor.hiebinnova.PlaylistManagerStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = AudioHost.ManagedDialogs.class)
public class PlaylistManagerTest
{
  /**
   * PM prefixes the manager's action names and is also the name of its preferences file; X
   * prefixes its extras.
   */
  static final String PM = "com.bellalor.hiebinnova.Audio295713.PlaylistManager", X = "com.bellalor.hiebinnova.PlaylistManager.extra.";
  /**
   * The list expected after an online expansion: offline, row 3 is station.m3u of type M3U, and
   * expansion replaces it by the stream it points to.
   */
  static final List<String> ARRAYS = asList("sample_tone.wav FILE", "http://localhost:8080/sample.wav FILE",
      "http://localhost:8000/stream LIVE", "http://localhost:8000/stream LIVE");
  final Application app = RuntimeEnvironment.getApplication();
  final File file = new File(app.getFilesDir(), "Audio295713_playlist.json");
  final AudioHost host = new AudioHost();
  HttpServer server;

  @After
  public void stopServers()
  {
    if (host.controller != null)
      host.controller.pause().stop().destroy();
    host.stopServers();
    if (server != null)
      server.stop(0);
  }

  static HttpServer serve(int port, HttpHandler handler) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", handler);
    server.start();
    return server;
  }

  static void reply(HttpExchange exchange, String body) throws IOException
  {
    // For HttpServer, a length of -1 means no body, so a null body gives an empty 404 reply.
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
    try (OutputStream out = exchange.getResponseBody())
    {
      if (body != null)
        out.write(body.getBytes());
    }
  }

  static List<String> uris(Playlist playlist)
  {
    List<String> uris = new ArrayList<>();
    for (AudioItem item : playlist.items)
      uris.add(item.uri + " " + item.type);
    return uris;
  }

  Playlist list()
  {
    return ((PlaylistAdapter) ((RecyclerView) host.activity().findViewById(R.id.recycler)).getAdapter()).playlist;
  }

  Object spinner()
  {
    return shadowOf(host.activity()).getOptionsMenu().findItem(R.id.refresh).getActionView();
  }

  PlaylistManagerStatus status()
  {
    return Audio295713_PlaylistManager.getStatus(app);
  }

  /** Runs the app, or waits without the screen, until the playlist manager is done. */
  void settle() throws InterruptedException
  {
    // Runs at least one pass, then keeps going while the status is one of the busy values, for at
    // most 100 passes. Without a screen it sleeps 100 ms per pass, waiting for background work,
    // about 10 s in all.
    for (int n = 0; (n == 0) || ((n < 100) && EnumSet.of(UNKNOWN, LOADING, EXPANDING, EXPANDED, SAVING).contains(status())); n++)
      if (host.controller == null)
        Thread.sleep(100);
      else
        host.settle();
  }

  void setStatus(PlaylistManagerStatus status)
  {
    // commit writes synchronously, so the manager reads the new status straight away.
    app.getSharedPreferences(PM, 0).edit().putString("STATUS", status.name()).commit();
  }

  PlaylistManagerStatus run(Intent intent) throws InterruptedException
  {
    // Resetting to UNKNOWN first keeps settle from returning early on a status left over from an
    // earlier run.
    setStatus(UNKNOWN);
    host.service(Audio295713_PlaylistManager.class.getName()).onStartCommand(intent, 0, 0);
    settle();
    return status();
  }

  static Intent intent(String action)
  {
    // Every action built here names the same playlist file, which the file field points to.
    return new Intent(PM + ".action." + action).putExtra(X + "FILENAME", "Audio295713_playlist.json");
  }

  static Intent expand()
  {
    return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio295713_track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.Audio295713_track_titles).putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio295713_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio295713_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
  }

  static Playlist playlist(String file)
  {
    Playlist.Builder builder = new Playlist.Builder(null);
    // The playlist gets a fixed key and a single track titled "Old".
    builder.key = "Audio295713/playlist_777740_595773_295713";
    return builder.setTracks(new String[] { file }, new String[] { "Old" }, null, null).build();
  }

  /** Saves a fresh playlist file of one track, old.wav. */
  void saveOld() throws IOException
  {
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput(file.getName(), 0)))
    {
      new Playlist.PlaylistFile(playlist("old.wav")).write(out);
    }
  }

  void savedAt(long time) throws Exception
  {
    // Rewrites every "savedAt" number in the saved JSON, which lets a test make the file look
    // older or newer.
    Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath())).replaceAll("\"savedAt\":\\d+", "\"savedAt\":" + time).getBytes());
  }

  @Test
  public void onlineOpenExpandsTheArraysAndSavesThemAndStopSavesAgain() throws Exception
  {
    host.install(false);
    host.serveSamples();
    host.launch(-1);
    settle();
    assertEquals(ARRAYS, uris(list()));
    String saved = new String(Files.readAllBytes(file.toPath()));
    // The saved playlist holds the expanded station and no longer the M3U URL.
    assertTrue(saved.contains("Station playlist") && !saved.contains("station.m3u"));
    // The file is deleted so that its return proves stopping the screen saved it again.
    file.delete();
    host.controller.pause().stop();
    settle();
    assertTrue(file.exists());
  }

  @Test
  public void onlineOpenLoadsAFreshFileAndRefreshExpandsAgainWithTheSpinner() throws Exception
  {
    saveOld();
    host.install(false);
    host.serveSamples();
    host.launch(-1);
    settle();
    assertEquals(asList("old.wav FILE"), uris(list()));
    shadowOf(host.activity()).clickMenuItem(R.id.refresh);
    // While the refresh runs, the menu item shows a ProgressBar as its action view; it is removed
    // once the manager is done.
    assertTrue(spinner() instanceof ProgressBar);
    settle();
    assertNull(spinner());
    assertEquals(ARRAYS, uris(list()));
    assertEquals(SAVED, status());
  }

  @Test
  public void refreshStopsTheSpinnerOnAnExpansionError() throws Exception
  {
    saveOld();
    // Every request gets 404, so the expansion of the M3U entry fails; the refresh must end in
    // ERROR_EXPANDING and keep the old list.
    server = serve(8080, exchange -> reply(exchange, null));
    host.install(false);
    host.launch(-1);
    settle();
    shadowOf(host.activity()).clickMenuItem(R.id.refresh);
    settle();
    assertEquals(ERROR_EXPANDING, status());
    assertNull(spinner());
    assertEquals(asList("old.wav FILE"), uris(list()));
  }

  @Test
  public void stopDoesNotSaveWhileTheManagerIsBusy() throws Exception
  {
    saveOld();
    host.install(false);
    host.launch(-1);
    settle();
    // Stopping the screen while the manager reports EXPANDING must not start a save.
    setStatus(EXPANDING);
    host.controller.pause().stop();
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void offlineBuildsTheArraysWithNoRefreshItem()
  {
    // Offline, the arrays are built without expansion, no refresh item is offered, and stopping
    // the screen saves nothing.
    host.install(true);
    host.launch(-1);
    assertEquals("http://localhost:8080/station.m3u M3U", uris(list()).get(3));
    assertNull(shadowOf(host.activity()).getOptionsMenu().findItem(R.id.refresh));
    host.controller.pause().stop();
    host.settle();
    assertEquals(UNKNOWN, status());
    assertFalse(file.exists());
  }

  @Test
  public void loadTakesOnlyFreshFilesAndSaveReportsItsResult() throws Exception
  {
    assertEquals(NOT_FOUND, run(intent("LOAD")));
    Audio295713_PlaylistManager.setCurrentPlaylist(playlist("a.wav"));
    assertEquals(SAVED, run(intent("SAVE")));
    Audio295713_PlaylistManager.setCurrentPlaylist(null);
    assertEquals(FRESH, run(intent("LOAD")));
    assertEquals(asList("a.wav FILE"), uris(Audio295713_PlaylistManager.getCurrentPlaylist()));
    // A file 25 hours old is reported STALE, but with MAX_AGE_MILLISECS set to 0 the same file
    // loads as FRESH. A save time an hour in the future is also STALE.
    savedAt(System.currentTimeMillis() - 25 * 3600000L);
    assertEquals(STALE, run(intent("LOAD")));
    assertEquals(FRESH, run(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L)));
    savedAt(System.currentTimeMillis() + 3600000L);
    assertEquals(STALE, run(intent("LOAD")));
    // A truncated JSON body fails to load; a SAVE without the FILENAME extra ends in ERROR_SAVING.
    Files.write(file.toPath(), "{\"items\":".getBytes());
    assertEquals(ERROR_LOADING, run(intent("LOAD")));
    assertEquals(ERROR_SAVING, run(new Intent(PM + ".action.SAVE")));
  }

  @Test
  public void expandHandsTheExpandedListToAPlayerWaitingForIt() throws Exception
  {
    host.install(true);
    host.serveSamples();
    Playlist old = playlist("a.wav");
    Audio295713_PlaylistManager.setCurrentPlaylist(old);
    AudioService player = host.service(AudioService.class.getName());
    // The player is asked to play the playlist the manager holds before expansion, so the expanded
    // playlist must be handed to it once saved.
    player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.bellalor.hiebinnova.extra.PLAYLIST_ID", old.id)
        .putExtra("com.bellalor.hiebinnova.extra.TRACK_INDEX", 0), 0, 0);
    assertEquals(SAVED, run(expand()));
    // Runs the main looper so that the handover to the player takes effect before its playlist is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ARRAYS, uris(player.getPlaylist()));
  }

  @Test
  public void cancelDuringExpandStopsIt() throws Exception
  {
    CountDownLatch asked = new CountDownLatch(1), cancelled = new CountDownLatch(1);
    // asked signals that the expansion has requested the playlist; the reply is held for up to 10
    // s until the test has sent CANCEL.
    server = serve(8080, exchange -> {
      asked.countDown();
      try
      {
        cancelled.await(10, TimeUnit.SECONDS);
      }
      catch (InterruptedException e)
      {
      }
      reply(exchange, "http://localhost:8000/stream\n");
    });
    Audio295713_PlaylistManager.setCurrentPlaylist(playlist("a.wav"));
    setStatus(UNKNOWN);
    Audio295713_PlaylistManager manager = host.service(Audio295713_PlaylistManager.class.getName());
    manager.onStartCommand(expand(), 0, 0);
    assertTrue(asked.await(10, TimeUnit.SECONDS));
    manager.onStartCommand(new Intent(PM + ".action.CANCEL"), 0, 0);
    cancelled.countDown();
    settle();
    assertEquals(CANCELLED_EXPANDING, status());
    // The cancelled expansion saves nothing, and a later LOAD reports CANCELLED_LOADING.
    assertFalse(file.exists());
    assertEquals(CANCELLED_LOADING, run(intent("LOAD")));
  }

  @Test
  public void expandReplacesPlsAndM3uEntriesByTheirStreamsAndFailsOnOneNotFetched() throws Exception
  {
    // a.pls lists two streams but gives only Title1; b.m3u lists one stream; any other path, such
    // as c.m3u, gets 404.
    server = serve(0, exchange -> reply(exchange, exchange.getRequestURI().getPath().equals("/a.pls")
        ? "[playlist]\nNumberOfEntries=2\nFile1=http://h/1\nTitle1=One\nFile2=http://h/2\nVersion=2\n"
        : exchange.getRequestURI().getPath().equals("/b.m3u") ? "#EXTM3U\n#EXTINF:-1,B\nhttp://h/3?sid=1\n" : null));
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    String[] types = { "pls", "m3u", "file" };
    Playlist playlist = new Playlist.Expander("k", "T").expand(new String[] { url + "/a.pls", url + "/b.m3u", "c.wav" },
        new String[] { "A", "B", "C" }, null, types).build();
    assertEquals(asList("http://h/1 LIVE", "http://h/2 LIVE", "http://h/3?sid=1 LIVE", "c.wav FILE"), uris(playlist));
    assertEquals("A", playlist.getItem(1).title);
    // c.m3u is not found, so the whole expansion builds null rather than a partial list.
    assertNull(new Playlist.Expander("k", "T").expand(new String[] { url + "/a.pls", url + "/c.m3u" }, null, null, types).build());
  }
}
