/*
 * Launches the screen without serving the sample tracks and checks its resting state. It checks
 * the action bar title and that each row shows the matching entry of the track titles array. With
 * no selection, the player must read "No track" and both times "0:00".
 */
package com.bellalor.hiebinnova;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp", shadows = AudioHost.ManagedDialogs.class)
public class ScreenTest
{
  @Test
  public void offlineScreenListsTheSampleTracksWithNoTrackAtZero()
  {
    AudioHost host = new AudioHost();
    host.install(true);
    host.launch(-1);
    assertEquals("Audio", host.activity().getSupportActionBar().getTitle());
    String[] titles = host.app.getResources().getStringArray(R.array.Audio295713_track_titles);
    for (int n = 0; n < titles.length; n++)
      assertEquals(titles[n] + " ", AudioHost.visibleText(host.row(n).findViewById(R.id.item_title)));
    assertEquals("No track", host.text(R.id.track_title));
    assertEquals("0:00", host.text(R.id.time_current));
    assertEquals("0:00", host.text(R.id.time_total));
  }
}
