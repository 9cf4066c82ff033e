package com.bellalor.hiebinnova;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. The weak reference lets a service that is gone be
 * collected even while a client still holds the binder.
 */
public class LocalBinder<T> extends Binder
{
  public final WeakReference<T> serviceRef;

  public LocalBinder(T service)
  {
    this.serviceRef = new WeakReference<>(service);
  }
}
