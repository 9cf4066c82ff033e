package com.bellalor.hiebinnova;

import static org.junit.Assert.*;

import com.bellalor.hiebinnova.Playlist.NextReason;
import com.bellalor.hiebinnova.Playlist.RepeatMode;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PlaylistRulesTest
{
  private static Playlist playlist(RepeatMode mode, int current)
  {
    Playlist playlist = new Playlist();
    for (int n = 0; n < 3; n++)
      playlist.items.add(new AudioItem("t" + n, "T" + n, "", AudioItem.Type.FILE));
    playlist.repeatMode = mode;
    playlist.setCurrentIndex(current);
    return playlist;
  }

  /** Moves as asked and gives the index reached, or -9 when the move is refused. */
  private static int next(Playlist playlist, NextReason reason)
  {
    return playlist.next(reason) ? playlist.getCurrentIndex() : -9;
  }

  private static int previous(Playlist playlist)
  {
    return playlist.previous() ? playlist.getCurrentIndex() : -9;
  }

  @Test
  public void nextAndPreviousUnderEachRepeatMode()
  {
    // No selection yet: next starts at the first, previous at the last.
    assertEquals(0, next(playlist(RepeatMode.OFF, -1), NextReason.MANUAL));
    assertEquals(2, previous(playlist(RepeatMode.OFF, -1)));
    // OFF stops at either end, for a press and at the end of a track.
    assertEquals(2, next(playlist(RepeatMode.OFF, 1), NextReason.TRACK_ENDED));
    assertEquals(-9, next(playlist(RepeatMode.OFF, 2), NextReason.TRACK_ENDED));
    assertEquals(-9, next(playlist(RepeatMode.OFF, 2), NextReason.MANUAL));
    assertEquals(-9, previous(playlist(RepeatMode.OFF, 0)));
    // ONE_TRACK repeats the track at its end, while a press moves on and wraps.
    assertEquals(1, next(playlist(RepeatMode.ONE_TRACK, 1), NextReason.TRACK_ENDED));
    assertEquals(2, next(playlist(RepeatMode.ONE_TRACK, 1), NextReason.MANUAL));
    assertEquals(0, next(playlist(RepeatMode.ONE_TRACK, 2), NextReason.MANUAL));
    assertEquals(2, previous(playlist(RepeatMode.ONE_TRACK, 0)));
    // ALL_TRACKS wraps both ways.
    assertEquals(0, next(playlist(RepeatMode.ALL_TRACKS, 2), NextReason.TRACK_ENDED));
    assertEquals(2, previous(playlist(RepeatMode.ALL_TRACKS, 0)));
    assertEquals(-9, next(new Playlist(), NextReason.MANUAL));
  }

  @Test
  public void shuffleFollowsTheShuffleOrder()
  {
    Playlist playlist = playlist(RepeatMode.OFF, 2);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffleOrder = Arrays.asList(2, 0, 1);
    assertEquals(0, next(playlist, NextReason.TRACK_ENDED));
    assertEquals(1, next(playlist, NextReason.MANUAL));
    assertEquals(-9, next(playlist, NextReason.TRACK_ENDED));
    assertEquals(0, previous(playlist));
    playlist.repeatMode = RepeatMode.ALL_TRACKS;
    playlist.setCurrentIndex(2);
    assertEquals(1, previous(playlist));
    playlist.setCurrentIndex(1);
    assertEquals(2, next(playlist, NextReason.TRACK_ENDED));
    // An order that no longer fits the list is made again, holding every track once.
    playlist.items.add(new AudioItem("t3", "T3", "", AudioItem.Type.FILE));
    playlist.repeatMode = RepeatMode.OFF;
    playlist.setCurrentIndex(-1);
    Set<Integer> seen = new HashSet<>();
    for (int index; (index = next(playlist, NextReason.MANUAL)) != -9; )
      seen.add(index);
    assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), seen);
  }
}
