package com.bellalor.hiebinnova;

import android.os.Handler;

/**
 * Runs a runnable every interval while running. The owner posts task to start it and removes it to
 * stop it.
 */
class BlinkTimer
{
  boolean running;
  final Handler handler = new Handler();
  final long interval = 500L;
  final Runnable task;

  BlinkTimer(final Runnable runnable)
  {
    this.task = new Runnable()
    {
      @Override
      public void run()
      {
        if (running)
        {
          runnable.run();
          handler.postDelayed(this, interval);
        }
      }
    };
  }
}
