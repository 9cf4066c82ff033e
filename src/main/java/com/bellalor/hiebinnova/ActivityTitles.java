package com.bellalor.hiebinnova;

import android.content.Context;

final class ActivityTitles
{
  private ActivityTitles()
  {
  }

  /**
   * The title at index in activity_000_titles, or the app name for an index outside it.
   */
  static String getTitle(Context context, int index)
  {
    String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
    if ((index >= 0) && (index < titles.length))
      return titles[index];
    return context.getString(R.string.app_name);
  }
}
