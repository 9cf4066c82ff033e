package com.bellalor.hiebinnova;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents never match an
 * earlier one.
 */
final class RequestCodes
{
  private static final AtomicInteger counter = new AtomicInteger(1000);

  private RequestCodes()
  {
  }

  static int next()
  {
    return counter.incrementAndGet();
  }
}
