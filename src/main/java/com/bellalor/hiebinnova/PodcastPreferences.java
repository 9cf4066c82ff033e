package com.bellalor.hiebinnova;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
  private PodcastPreferences()
  {
  }

  /**
   * The player type stored under "player_type", STREAM when none is stored.
   */
  static PlayerType getPlayerType(Context context)
  {
    String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
    return PlayerType.valueOf(name);
  }
}
