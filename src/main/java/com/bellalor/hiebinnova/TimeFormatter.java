package com.bellalor.hiebinnova;

import java.util.Locale;

final class TimeFormatter
{
  private TimeFormatter()
  {
  }

  /**
   * "m:ss" below an hour, "h:mm:ss" from an hour on. For example, 61000 gives "1:01" and 3723000
   * gives "1:02:03". Negative times count as 0.
   */
  static String format(long ms)
  {
    long seconds = Math.max(0L, ms) / 1000L;
    long hours = seconds / 3600L;
    long minutes = (seconds / 60L) % 60L;
    if (hours > 0L)
      return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
    return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
  }
}
