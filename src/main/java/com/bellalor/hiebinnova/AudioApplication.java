package com.bellalor.hiebinnova;

import android.app.Application;

/**
 * The app's application class: hands its context to the helpers that need one without a caller.
 */
public class AudioApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        ConnectivityChecker.init(this);
    }
}
