/*
 * Drives the audio screen under Robolectric against a local HttpServer to check the cache's
 * download menu entries, the cache service's intent actions, the downloader's outcomes, and the
 * loading, merging and saving of cache files. Each test starts the screen through launch, which
 * also records every cache broadcast into heard. A test may start a server whose responses all
 * wait on gate, then steps the main looper with until or send and asserts on menus, files,
 * statuses and heard. The @After step opens the gate and stops the server, so no response thread
 * stays blocked.
 */
package com.bellalor.hiebinnova;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Jobs of the audio cache: the screen's download entries, AudioCacheService's actions, FileDownloader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = AudioHost.ManagedDialogs.class)
public class AudioCacheTest
{
  /**
   * P is the package prefix that every action, broadcast and extra name below is built on. URI is
   * the remote sample track that row 1 of the screen's list plays; serve(8080) answers it.
   */
  static final String P = "com.bellalor.hiebinnova.", URI = "http://localhost:8080/sample.wav";
  final AudioHost host = new AudioHost();
  /**
   * Holds every server response until counted down, so a test can act while a download is still
   * running or queued.
   */
  final CountDownLatch gate = new CountDownLatch(1);
  /**
   * Grows by one "ACTION STATUS FILE;" record per broadcast; tests clear it with setLength(0)
   * before checking an exact sequence.
   */
  final StringBuilder heard = new StringBuilder();
  HttpServer server;

  @Before
  public void reset()
  {
    // Registers null under both the current and the older cache file name, so no map from an
    // earlier test is found under them.
    AudioCacheService.registerMap("audio_cache.dat", null);
    AudioCacheService.registerMap("Audio295713_cache.dat", null);
  }

  @After
  public void stop()
  {
    // Opens the gate first so that handler threads still waiting in await return before the server
    // is stopped.
    gate.countDown();
    if (server != null)
      server.stop(0);
  }

  /**
   * Launches the screen offline (the list built from the arrays), then goes online unless offline.
   * Every AudioCache broadcast is noted in heard as "ACTION STATUS FILE;".
   */
  void launch(boolean offline, String... files) throws IOException
  {
    ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Taken before install, so the online network can be restored at the end once the screen has
    // been built offline.
    NetworkInfo online = manager.getActiveNetworkInfo();
    host.install(true);
    // files holds name and content pairs: with ("a.dat", "x") it writes x into a.dat in the app's
    // files directory.
    for (int n = 0; n < files.length; n += 2)
      Files.write(host.app.getFileStreamPath(files[n]).toPath(), files[n + 1].getBytes());
    IntentFilter filter = new IntentFilter();
    for (String a : "STATUS_CHANGE LOADED SAVED ERROR DOWNLOADED DELETED ALREADY_IN_CACHE".split(" "))
      filter.addAction(P + "AudioCache.broadcast." + a);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent i)
      {
        // The prefix of each action, "com.bellalor.hiebinnova.AudioCache.broadcast.", is 45
        // characters long, so substring(45) keeps only the short name, such as STATUS_CHANGE.
        // Missing extras appear as the word null.
        heard.append(i.getAction().substring(45) + " " + i.getStringExtra(P + "extra.STATUS") + " " + i.getStringExtra(P + "extra.FILE") + ";");
      }
    }, filter);
    host.launch(-1);
    if (!offline)
      shadowOf(manager).setActiveNetworkInfo(online);
  }

  /** Serves the tone on port (0: any) for every path once the gate opens: "fail" paths give 500, ".html" text/html. */
  String serve(int port) throws Exception
  {
    byte[] tone = host.readAsset("sample_tone.wav");
    // Port 8080 may still be held by an earlier test's server, so binding is retried once a
    // second. The 62nd failure is rethrown, giving about a minute in all; port 0 binds any free
    // port at once.
    for (int n = 0; server == null; n++)
      try
      {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      }
      catch (BindException e)
      {
        if (n > 60)
          throw e;
        Thread.sleep(1000);
      }
    server.createContext("/", x -> {
      String path = x.getRequestURI().getPath();
      try
      {
        // An interrupt simply ends the wait and the response is sent as usual.
        gate.await();
      }
      catch (InterruptedException e)
      {
      }
      x.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
      // The tone is sent as the body in both cases, so a "fail" path still delivers bytes
      // alongside its 500 status.
      x.sendResponseHeaders(path.contains("fail") ? 500 : 200, tone.length);
      try (OutputStream out = x.getResponseBody())
      {
        out.write(tone);
      }
    });
    server.start();
    // Returns the base URL with the real port, which matters when port 0 was asked for.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  AudioCacheService cache()
  {
    return host.service(AudioCacheService.class.getName());
  }

  /** Runs the app, its clock moving, until done. */
  void until(BooleanSupplier done)
  {
    // n++ == 0 makes the first pass run even if done is already true; after that the loop runs
    // while n stays below 100. That gives at most 99 passes of 100 ms, about 9.9 s of app time,
    // before the final assert fails.
    for (int n = 0; (n++ == 0) || ((n < 100) && !done.getAsBoolean()); )
    {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      host.settle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** An AudioCacheService intent with action and extras (name, value, ...) as callers send it. */
  Intent action(String action, Object... extras)
  {
    Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    // Booleans are put as boolean extras and everything else is cast to String, so a value of
    // another type throws ClassCastException.
    for (int n = 0; n < extras.length; n += 2)
      if (extras[n + 1] instanceof Boolean)
        intent.putExtra(P + "extra." + extras[n], (Boolean) extras[n + 1]);
      else
        intent.putExtra(P + "extra." + extras[n], (String) extras[n + 1]);
    return intent;
  }

  void send(String action, Object... extras)
  {
    host.app.startService(action(action, extras));
    // A done test that is always true makes one pass, which lets the service handle the intent and
    // deliver its broadcasts.
    until(() -> true);
  }

  /** The groups 11-19 offered for row; with group, picks that entry. */
  String menu(int row, int... group)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(host.activity());
    host.row(row).createContextMenu(menu);
    String groups = "";
    // Every item is visited even after a match, so the returned list always names all groups
    // offered, not just those before the chosen one.
    for (int n = 0; n < menu.size(); n++)
    {
      MenuItem item = menu.getItem(n);
      // Only group ids above 10 are collected, which leaves out the menu's other items and keeps
      // just the cache entries.
      if (item.getGroupId() > 10)
        groups += item.getGroupId() + " ";
      if ((group.length > 0) && (item.getGroupId() == group[0]))
        host.activity().onContextItemSelected(item);
    }
    host.settle();
    return groups;
  }

  String file(String name)
  {
    try
    {
      return new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()));
    }
    catch (IOException e)
    {
      // A missing or unreadable file reads as "", so contains checks on it are simply false.
      return "";
    }
  }

  @Test
  public void downloadKeepsTheCopyInTheCacheAndDeleteRemovesIt() throws Exception
  {
    launch(false);
    serve(8080);
    gate.countDown();
    // Group 12 is the plain download entry; it is picked while the gate is already open, so the
    // download completes straight away.
    assertEquals("14 18 11 12 ", menu(1, 12));
    until(() -> cache().isCached(URI));
    File copy = new File(cache().getPath(URI));
    assertArrayEquals(host.readAsset("sample_tone.wav"), Files.readAllBytes(copy.toPath()));
    assertTrue(heard.toString().contains("STATUS_CHANGE QUEUED"));
    assertTrue(file("audio_cache.dat").contains("\"downloaded\":true,\"status\":\"DOWNLOADED\",\"fileName\":\"sample.wav\""));
    assertTrue(shadowOf(cache()).isForegroundStopped());
    // Once cached, the row offers 19 instead of 11 and 12; picking 19 deletes the copy and returns
    // the entry to READY.
    assertEquals("14 18 19 ", menu(1, 19));
    until(() -> !copy.exists());
    assertEquals(CacheItem.Status.READY, cache().getItem(URI).status);
    assertTrue(heard.toString().contains("DELETED"));
    assertEquals("14 18 11 12 ", menu(1));
  }

  @Test
  public void downloadAndPlayPlaysTheCopyWhenTheDownloadEnds() throws Exception
  {
    launch(false);
    serve(8080);
    // Group 11 downloads and plays; it is picked before the gate opens, so the player must still
    // be idle until the download ends.
    menu(1, 11);
    AudioService player = host.service(AudioService.class.getName());
    assertFalse(player.isPlaying());
    gate.countDown();
    until(player::isPlaying);
    assertFalse(player.isStreaming());
    assertEquals("Remote sample", host.text(R.id.track_title));
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception
  {
    launch(false);
    serve(8080);
    menu(1, 12);
    // The gate is still closed, so the download stays DOWNLOADING and the service stays in the
    // foreground while the cancel entry, 13, is offered.
    until(() -> cache().getItem(URI).status == CacheItem.Status.DOWNLOADING);
    assertFalse(shadowOf(cache()).isForegroundStopped());
    assertEquals("14 18 13 ", menu(1, 13));
    gate.countDown();
    until(() -> cache().getItem(URI).status == CacheItem.Status.CANCELLED);
    assertTrue(shadowOf(cache()).isForegroundStopped());
    // Neither the finished file nor its ".part" partial file may remain after a cancel.
    assertFalse(new File(cache().getPath(URI)).exists());
    assertFalse(new File(cache().getPath(URI) + ".part").exists());
  }

  @Test
  public void playFromTheStartKeepsPositionZeroInTheCache() throws Exception
  {
    launch(true);
    host.perform("tap", "0");
    host.perform("advance", "3000");
    host.perform("click", "pause");
    assertTrue(cache().getItem("sample_tone.wav").progress >= 3000);
    // Group 18 replays from the start and must reset the stored progress of the asset track to 0.
    assertEquals("15 17 18 ", menu(0, 18));
    assertEquals(0, cache().getItem("sample_tone.wav").progress);
    assertEquals("0:00", host.text(R.id.time_current));
  }

  @Test
  public void entriesAreOfferedOnlyWhereTheirHandlerActs() throws Exception
  {
    launch(true);
    // Offline, the asset row offers 14 and 18 and the stream row only 14; once row 0 plays, its
    // entries change to 16, 17 and 18.
    assertEquals("14 18 ", menu(0));
    assertEquals("14 ", menu(2));
    host.perform("tap", "0");
    assertEquals("16 17 18 ", menu(0));
    assertEquals("14 18 ", menu(1));
  }

  @Test
  public void cacheSyncClearsAnEntryWhoseFileIsGoneAndStopsAStalePlayingEntry() throws Exception
  {
    launch(false);
    // Marks URI as cached under a file that does not exist and a stream as PLAYING with nothing
    // playing. The stop and start of the activity below must then clear the first and stop the
    // second.
    cache().audioCacheMap.setFilename(URI, "gone.wav");
    cache().setCached(URI, true);
    cache().setStatus("http://localhost:8000/stream", CacheItem.Status.PLAYING);
    assertEquals("14 18 19 ", menu(1));
    host.controller.pause().stop().start().resume();
    until(() -> !cache().isCached(URI));
    assertEquals(CacheItem.Status.STOPPED, cache().getItem("http://localhost:8000/stream").status);
    assertEquals("14 18 11 12 ", menu(1));
  }

  static String entry(String uri)
  {
    return "[{\"uri\":\"" + uri + "\"}]";
  }

  @Test
  public void downloadActionQueuesSkipsACachedCopyOverwritesAndIsRefusedOffline() throws Exception
  {
    launch(false);
    // Port 0 keeps this test's server clear of 8080; a.wav is just a path that the server answers
    // with the tone.
    String a = serve(0) + "a.wav";
    gate.countDown();
    send("DOWNLOAD", "FROM_URI", a);
    assertTrue(heard.toString().contains("STATUS_CHANGE QUEUED " + a));
    until(() -> heard.toString().contains("SAVED"));
    assertTrue(file("audio_cache.dat").contains("a.wav\",\"downloaded\":true"));
    heard.setLength(0);
    send("DOWNLOAD", "FROM_URI", a);
    // A second download of a cached URI only reports READY and ALREADY_IN_CACHE, the latter
    // without status or file extras, and does not go to the network.
    assertEquals("STATUS_CHANGE READY " + a + ";ALREADY_IN_CACHE null null;", heard.toString());
    assertTrue(shadowOf(cache()).isForegroundStopped());
    send("DOWNLOAD", "FROM_URI", a, "OVERWRITE", true);
    until(() -> heard.toString().contains("SAVED"));
    assertTrue(heard.toString().contains("DOWNLOADED"));
    send("DELETE", "FROM_URI", a);
    assertFalse(new File(cache().getPath(a)).exists());
    // A null active network makes the device offline, so the next download must be refused without
    // creating an entry.
    shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    send("DOWNLOAD", "FROM_URI", a + "?b");
    assertFalse(cache().containsKey(a + "?b"));
    assertTrue(shadowOf(cache()).isForegroundStopped());
  }

  @Test
  public void downloaderRefusesHtmlReportsServerErrorsAndCancelsAQueuedDownload() throws Exception
  {
    launch(false);
    String url = serve(0);
    // All four downloads are queued while the gate is closed, so queued.wav has not finished when
    // the cancel reaches FileDownloader.
    for (String name : "slow.wav page.html fail.wav queued.wav".split(" "))
      send("DOWNLOAD", "FROM_URI", url + name);
    host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url + "queued.wav"));
    gate.countDown();
    until(() -> cache().getItem(url + "queued.wav").status == CacheItem.Status.CANCELLED);
    assertTrue(cache().isCached(url + "slow.wav"));
    assertEquals(CacheItem.Status.ERROR, cache().getItem(url + "page.html").status);
    assertEquals(CacheItem.Status.ERROR, cache().getItem(url + "fail.wav").status);
    // The error message travels in the FILE extra, so each record reads "ERROR null <message>".
    assertTrue(heard.toString().contains("ERROR null Unacceptable content type text/html"));
    assertTrue(heard.toString().contains("ERROR null HTTP 500"));
    assertFalse(new File(cache().getPath(url + "page.html")).exists());
    until(() -> file("audio_cache.dat").contains("CANCELLED"));
  }

  @Test
  public void downloadEndingForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception
  {
    launch(false);
    String u = serve(0) + "u.wav";
    send("DOWNLOAD", "FROM_URI", u);
    // Switching the service to another cache file before the download ends means the result must
    // reach audio_cache.dat through the updater, not through the current map.
    cache().selectFile("other.dat", false);
    gate.countDown();
    until(() -> file("audio_cache.dat").contains("u.wav\",\"downloaded\":true"));
    assertFalse(cache().containsKey(u));
  }

  @Test
  public void oldCacheFileIsMergedOnceAndDeletedAndSavedOnlyIfChanged() throws Exception
  {
    // The current file and the older-named file each hold one entry, and loading must merge both
    // and delete the older file.
    launch(true, "audio_cache.dat", entry("http://x/new.wav"), "Audio295713_cache.dat", entry("http://x/old.wav"));
    until(() -> !host.app.getFileStreamPath("Audio295713_cache.dat").exists());
    assertTrue(cache().containsKey("http://x/new.wav") && cache().containsKey("http://x/old.wav"));
    assertTrue(AudioCacheService.isNotFound(host.app, "Audio295713_cache.dat"));
    // The merge counts as a change, so this first save with ONLY_IF_CHANGED writes the file; the
    // second finds nothing changed and broadcasts nothing.
    send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
    assertTrue(file("audio_cache.dat").contains("old.wav"));
    heard.setLength(0);
    send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
    assertEquals("", heard.toString());
  }

  @Test
  public void saveRequestedWhileLoadingLosesNeitherTheFileNorTheChangesMadeMeanwhile() throws Exception
  {
    launch(true);
    cache().setStatus("http://x/mem.wav", CacheItem.Status.READY);
    Files.write(host.app.getFileStreamPath("audio_cache.dat").toPath(), entry("http://x/disk.wav").getBytes());
    cache().onStartCommand(action("LOAD_CACHE"), 0, 0);
    // Runs the loader on this thread with the intent the service started, so the load is in flight
    // while the test continues.
    host.service(AudioCacheLoader.class.getName()).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
    // Polls up to 500 times 10 ms, about 5 s, until the loader has registered a new map for the
    // file. Its result has then not yet been taken over by the service.
    for (int n = 0; (n < 500) && (AudioCacheService.getMap("audio_cache.dat") == cache().audioCacheMap); n++)
      Thread.sleep(10);
    // A save sent at this point must neither overwrite disk.wav nor lose mem.wav, which was set
    // before the load.
    cache().onStartCommand(action("SAVE_CACHE"), 0, 0);
    until(() -> true);
    assertTrue(file("audio_cache.dat").contains("disk.wav"));
    until(() -> cache().containsKey("http://x/disk.wav") && cache().containsKey("http://x/mem.wav"));
    send("SAVE_CACHE");
    assertTrue(file("audio_cache.dat").contains("mem.wav") && file("audio_cache.dat").contains("disk.wav"));
  }

  @Test
  public void aFileLoadedWhileNotTheCurrentOneCanBeLoadedAgain() throws Exception
  {
    // later.dat is loaded without being made the current file; rewriting it and loading again must
    // replace what was read the first time.
    launch(true, "later.dat", entry("http://x/first.wav"));
    send("LOAD_CACHE", "FILENAME", "later.dat");
    until(() -> (AudioCacheService.getMap("later.dat") != null) && AudioCacheService.getMap("later.dat").containsKey("http://x/first.wav"));
    Files.write(host.app.getFileStreamPath("later.dat").toPath(), entry("http://x/second.wav").getBytes());
    send("LOAD_CACHE", "FILENAME", "later.dat");
    until(() -> AudioCacheService.getMap("later.dat").containsKey("http://x/second.wav"));
  }

  @Test
  public void aChangeMadeWhileASaveRunsIsWrittenByTheNextSave() throws Exception
  {
    launch(true);
    cache().setStatus("http://x/a.wav", CacheItem.Status.READY);
    cache().onStartCommand(action("SAVE_CACHE"), 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    // Runs the saver on this thread; the loop then waits, up to about 5 s, until its result is
    // queued on the main looper.
    host.service(AudioCacheSaver.class.getName()).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
    // The saver has written the file and its result waits on the main thread.
    for (int n = 0; (n < 500) && shadowOf(Looper.getMainLooper()).isIdle(); n++)
      Thread.sleep(10);
    // Moves the clock on so the change made next falls after the finished save in clock time.
    ShadowSystemClock.advanceBy(Duration.ofMillis(10));
    cache().setStatus("http://x/b.wav", CacheItem.Status.READY);
    send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
    until(() -> file("audio_cache.dat").contains("b.wav"));
  }
}
