/*
 * Drives the app's set-as-sound flow end to end under Robolectric. A row's context menu entry asks
 * for a track to become the notification, alarm or ringtone sound, and SetRingtoneService reports
 * back through local broadcasts that the test collects. start installs the app and serves the
 * sample tracks, grants storage permission and the write-settings app op when asked to, registers
 * the receiver and launches the screen. It must run before any perform call. awaitResult then
 * turns each broadcast into one comparable string, and the @After method shuts the sample servers
 * down.
 */
package com.bellalor.hiebinnova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = AudioHost.ManagedDialogs.class)
public class RingtoneTest
{
  static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  /**
   * Prefix of the media rows the service inserts; the tests append the row id, 1 for the first
   * sound set and 2 for the second.
   */
  static final String uri = "content://media/external/audio/media/";
  /**
   * Prefix shared by the service's result actions and extras; awaitResult strips it from the
   * action, so a success reads "RINGTONE_SET".
   */
  static final String P = "com.bellalor.hiebinnova.SetRingtoneService.";
  AudioHost host = new AudioHost();
  /**
   * Filled on the main looper by the receiver registered in start, and drained oldest first by
   * awaitResult.
   */
  List<Intent> results = new ArrayList<>();

  void start(boolean granted) throws Exception
  {
    host.install(true);
    host.serveSamples();
    if (granted)
    {
      shadowOf(host.app).grantPermissions(STORAGE);
      host.writeSettings(AppOpsManager.MODE_ALLOWED);
    }
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        results.add(intent);
      }
    }, filter);
    host.launch(-1);
  }

  @After
  public void stop()
  {
    host.stopServers();
  }

  String awaitResult() throws Exception
  {
    // Polls at most 30 times, 50 ms apart with a settle each time, so about 1.5 s; if nothing
    // arrived, remove(0) throws IndexOutOfBoundsException and the test fails there.
    for (int n = 0; (n < 30) && results.isEmpty(); n++)
    {
      Thread.sleep(50);
      host.settle();
    }
    Intent result = results.remove(0);
    return result.getAction().substring(P.length()) + " " + result.getStringExtra(P + "ERROR_MESSAGE") + " " + result.getParcelableExtra(P + "RINGTONE_URI");
  }

  @Test
  public void withGrantsTheTrackBecomesTheDefaultSound() throws Exception
  {
    // The active network is read before anything runs, so it can be put back before the download
    // step and that download runs online.
    ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = network.getActiveNetworkInfo();
    start(true);
    ContentResolver resolver = host.app.getContentResolver();
    // Context entry group 2 on row 0 sets the notification sound, as the NOTIFICATION_SOUND check
    // below confirms.
    host.perform("context", "0", "2");
    assertEquals("RINGTONE_SET null " + uri + 1, awaitResult());
    assertEquals(uri + "1", Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
    Cursor row = resolver.query(Uri.parse(uri + 1), new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
    row.moveToFirst();
    // The stored file must have the same length as the bundled sample_tone.wav, so the whole track
    // was copied.
    assertEquals(host.readAsset("sample_tone.wav").length, new File(row.getString(0)).length());
    row.close();
    // Downloaded first: with the servers gone, the alarm comes from the downloaded copy.
    shadowOf(network).setActiveNetworkInfo(online);
    // Entry 12 on row 1 starts a download kept by AudioCacheService; the loop then settles up to
    // 50 times until the remote URL reads as cached.
    host.perform("context", "1", "12");
    AudioCacheService cache = host.service(AudioCacheService.class.getName());
    for (int n = 0; (n < 50) && !cache.isCached("http://localhost:8080/sample.wav"); n++)
      host.settle();
    // With the servers stopped before the alarm request, that request can only succeed from the
    // cached copy.
    host.stopServers();
    host.perform("context", "1", "3");
    assertEquals("RINGTONE_SET null " + uri + 2, awaitResult());
    assertEquals(uri + "2", Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
  }

  String dialog()
  {
    return AudioHost.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
  }

  @Test
  public void withoutGrantsTheDialogsAskFirst() throws Exception
  {
    start(false);
    Audio295713 activity = host.activity();
    ShadowActivity shadow = shadowOf(activity);
    host.perform("context", "0", "2");
    assertEquals("Allow the app to change system settings so that sounds can be set? Cancel OK ", dialog());
    host.perform("dialog", "cancel");
    host.writeSettings(AppOpsManager.MODE_ALLOWED);
    // A result for request code 50 that arrives after Cancel must not go on to ask for the storage
    // permission.
    activity.onActivityResult(50, 0, null);
    assertNull(shadow.getLastRequestedPermission());
    host.writeSettings(AppOpsManager.MODE_DEFAULT);
    host.perform("context", "0", "2");
    host.perform("dialog", "ok");
    // Coming back from settings still denied ends the flow without any permission request.
    host.perform("settings", "deny");
    assertNull(shadow.getLastRequestedPermission());
    host.perform("context", "0", "2");
    host.perform("dialog", "ok");
    // OK opens the system's manage-write-settings screen for this package, with request code 50.
    ShadowActivity.IntentForResult settings = shadow.peekNextStartedActivityForResult();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:com.bellalor.hiebinnova 50",
        settings.intent.getAction() + " " + settings.intent.getData() + " " + settings.requestCode);
    host.perform("settings", "grant");
    // Once settings are granted, storage permission is asked with request code 2; denying it
    // starts no service.
    assertEquals(2, shadow.getLastRequestedPermission().requestCode);
    host.perform("permission", "deny");
    assertNull(shadowOf(host.app).peekNextStartedService());
    host.perform("context", "0", "2");
    // With settings allowed but storage still denied, the next try asks about storage first, and
    // granting it completes the first sound set.
    assertEquals("Allow the app to save files so that sounds can be stored? Cancel OK ", dialog());
    host.perform("dialog", "ok");
    host.perform("permission", "grant");
    assertEquals("RINGTONE_SET null " + uri + 1, awaitResult());
  }

  @Test
  public void refusalsAndFailures() throws Exception
  {
    start(true);
    Audio295713 activity = host.activity();
    host.perform("context", "2", "2");
    // Row 2 is the live stream, which is refused with a toast and no broadcast.
    assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(0).uri = "missing.wav";
    host.perform("context", "0", "2");
    assertEquals("ERROR missing.wav null", awaitResult());
    TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    host.row(1).createContextMenu(menu);
    for (int n = 0; n < menu.size(); n++)
      assertNotEquals(1, menu.getItem(n).getGroupId());
    activity.onContextItemSelected(menu.add(1, 1, 0, "ringtone"));
    assertEquals("A ringtone cannot be set on a device without a phone", ShadowToast.getTextOfLatestToast());
    // A "removed" storage state makes the alarm request fail with a toast instead of a broadcast.
    ShadowEnvironment.setExternalStorageState("removed");
    host.perform("context", "1", "3");
    assertEquals("Cannot set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    // awaitResult already took the single ERROR broadcast, so an empty list shows that the
    // refusals sent none.
    assertTrue(results.isEmpty());
  }
}
