package com.bellalor.hiebinnova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Host of the app under Robolectric. It does the Android system's part and no more: it maps the
 * bound services to binders of the real services, hands the intents the app starts to the real
 * services, gives Robolectric's media player (the stand-in for the device) its media info,
 * launches Audio295713 with the launcher intent, runs the main looper and prints the screen.
 *
 * mvn -q test -Dtest=AudioHost [-Dhost.offline=true] [-Dhost.autoplay=N] [-Dhost.do="tap 0; advance 2000; print"]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = AudioHost.ManagedDialogs.class)
public class AudioHost
{
  /**
   * Android's managed dialogs: each showDialog prepares the dialog, also one already made, and
   * removeDialog dismisses it. Robolectric's ShadowActivity prepares only a new one and does not dismiss.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity
  {
    @RealObject
    Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args)
    {
      Dialog dialog = getDialogById(id);
      if (dialog != null)
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
            ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
      return super.showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id)
    {
      Dialog dialog = getDialogById(id);
      if (dialog != null)
        dialog.dismiss();
      super.removeDialog(id);
    }
  }

  private final Map<String, Service> services = new HashMap<>();
  private int startId;
  private HttpServer fileServer;
  private HttpServer stationServer;
  Application app;
  ActivityController<Audio295713> controller;

  @Test
  public void run() throws Exception
  {
    install(Boolean.getBoolean("host.offline"));
    serveSamples();
    launch(Integer.getInteger("host.autoplay", -1));
    print();
    for (String command : System.getProperty("host.do", "").split(";"))
      if (command.trim().length() > 0)
        perform(command.trim().split("\\s+"));
    stopServers();
  }

  /**
   * Sets up the host: the media player's media info, the bound services, the network, and a new
   * install's grants (neither storage nor the write-settings op).
   */
  void install(boolean offline)
  {
    app = RuntimeEnvironment.getApplication();
    // A new process: Robolectric keeps the support library's broadcast manager between runs.
    try
    {
      Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
      broadcastManager.setAccessible(true);
      broadcastManager.set(null, null);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 10));
    // The player is bound with several actions; the cache service with its START action.
    ComponentName player = new ComponentName(app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(player, service(player.getClassName()).onBind(null));
    Intent cacheIntent = new Intent(AudioCacheService.ACTION_START_SERVICE, null, app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
        service(AudioCacheService.class.getName()).onBind(cacheIntent));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(AppOpsManager.MODE_DEFAULT);
    if (offline)
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
  }

  /**
   * Serves the sample tracks' remote files and station on this machine, where the sample
   * playlist names them.
   */
  void serveSamples() throws IOException
  {
    byte[] tone = readAsset("sample_tone.wav");
    fileServer = serve(8080, "/sample.wav", tone, "audio/wav", "/station.m3u", "http://localhost:8000/stream\n".getBytes(), "audio/x-mpegurl");
    stationServer = serve(8000, "/stream", tone, "audio/wav", "/7.html", "<html><body>3,1,10,100,5,128,Sample Song</body></html>".getBytes(), "text/html");
  }

  void stopServers()
  {
    if (fileServer != null)
      fileServer.stop(0);
    if (stationServer != null)
      stationServer.stop(0);
  }

  static HttpServer serve(int port, Object... pages) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    for (int n = 0; n < pages.length; n += 3)
    {
      final byte[] body = (byte[]) pages[n + 1];
      final String type = (String) pages[n + 2];
      server.createContext((String) pages[n], exchange -> {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
          out.write(body);
        }
      });
    }
    server.start();
    return server;
  }

  byte[] readAsset(String name) throws IOException
  {
    try (InputStream in = app.getAssets().open(name))
    {
      return in.readAllBytes();
    }
  }

  Audio295713 launch(int autoPlayTrack)
  {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio295713.class);
    if (autoPlayTrack >= 0)
      intent.putExtra("AutoPlayTrack", autoPlayTrack);
    controller = Robolectric.buildActivity(Audio295713.class, intent).setup();
    settle();
    return controller.get();
  }

  Audio295713 activity()
  {
    return controller.get();
  }

  /**
   * The one instance of a service, made and created on first use, as the system does.
   */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(String className)
  {
    return (T) services.computeIfAbsent(className, name -> {
      try
      {
        return Robolectric.setupService((Class<? extends Service>) Class.forName(name));
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalArgumentException(name, e);
      }
    });
  }

  /**
   * Hands each started intent to its service and runs the main looper until the app is quiet.
   */
  void settle()
  {
    for (int quiet = 0; quiet < 8; )
    {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null)
      {
        quiet = 0;
        service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        continue;
      }
      quiet++;
      try
      {
        Thread.sleep(40);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   * Runs one command of host.do: tap N, click ID, menu ID, context N [GROUP], dialog ok|cancel,
   * permission grant|deny, settings grant|deny, advance MS, recreate, print.
   */
  void perform(String... command)
  {
    System.out.println("> " + String.join(" ", command));
    Audio295713 activity = activity();
    switch (command[0])
    {
    case "tap":
      row(Integer.parseInt(command[1])).performClick();
      break;
    case "click":
      activity.findViewById(id(command[1])).performClick();
      break;
    case "menu":
      shadowOf(activity).clickMenuItem(id(command[1]));
      break;
    case "context":
      ContextMenuBuilder menu = new ContextMenuBuilder(activity);
      row(Integer.parseInt(command[1])).createContextMenu(menu);
      for (int n = 0; n < menu.size(); n++)
      {
        MenuItem item = menu.getItem(n);
        if (command.length == 2)
          System.out.println("  [" + item.getGroupId() + "] " + item.getTitle());
        else if (item.getGroupId() == Integer.parseInt(command[2]))
          activity.onContextItemSelected(item);
      }
      break;
    case "dialog":
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      if ("ok".equals(command[1]))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      else
        dialog.cancel();
      break;
    case "permission":
      // Answers the latest permission request, as the system's dialog would: a grant is kept, and
      // after a refusal the rationale is due.
      ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
      String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      boolean grant = "grant".equals(command[1]);
      if (grant)
        shadowOf(app).grantPermissions(names);
      else
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[0], true);
      Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
      shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
      break;
    case "settings":
      // Answers the system's write-settings screen: the user allows the op or not, then goes back.
      Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
      writeSettings("grant".equals(command[1]) ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
      shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
      break;
    case "advance":
      shadowOf(Looper.getMainLooper()).idleFor(Long.parseLong(command[1]), TimeUnit.MILLISECONDS);
      break;
    case "recreate":
      controller.recreate();
      break;
    default:
      break;
    }
    settle();
    print();
  }

  void writeSettings(int mode)
  {
    AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  View row(int position)
  {
    RecyclerView recycler = (RecyclerView) activity().findViewById(R.id.recycler);
    return recycler.findViewHolderForAdapterPosition(position).itemView;
  }

  int id(String name)
  {
    return app.getResources().getIdentifier(name, "id", app.getPackageName());
  }

  String text(int id)
  {
    return ((TextView) activity().findViewById(id)).getText().toString();
  }

  /**
   * Prints what the screen shows.
   */
  void print()
  {
    Audio295713 activity = activity();
    System.out.println("Title: " + activity.getSupportActionBar().getTitle());
    RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    for (int n = 0; n < recycler.getChildCount(); n++)
      System.out.println("  " + n + ". " + visibleText(recycler.getChildAt(n)));
    System.out.println("Track: " + text(R.id.track_title) + "  " + text(R.id.time_current) + " / " + text(R.id.time_total)
        + "  [" + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + " button]");
    if (ShadowToast.getTextOfLatestToast() != null)
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs()))
      if (dialog.isShowing() && (screen(dialog.getContext()) == activity))
        System.out.println("Dialog: " + visibleText(dialog.getWindow().getDecorView()));
    for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
      if (RingtoneManager.getActualDefaultRingtoneUri(app, type) != null)
        System.out.println("Default sound " + type + ": " + RingtoneManager.getActualDefaultRingtoneUri(app, type));
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started != null)
      System.out.println("Started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
  }

  /** The activity a dialog's context wraps. */
  static Context screen(Context context)
  {
    return (context instanceof ContextWrapper) && !(context instanceof Activity) ? screen(((ContextWrapper) context).getBaseContext()) : context;
  }

  static String visibleText(View view)
  {
    if (view.getVisibility() != View.VISIBLE)
      return "";
    if (view instanceof TextView)
      return ((TextView) view).getText() + " ";
    StringBuilder text = new StringBuilder();
    if (view instanceof ViewGroup)
      for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++)
        text.append(visibleText(((ViewGroup) view).getChildAt(n)));
    return text.toString();
  }
}
