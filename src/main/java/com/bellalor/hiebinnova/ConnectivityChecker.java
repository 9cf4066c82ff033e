package com.bellalor.hiebinnova;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. The application context is set once when the
 * process starts (AudioApplication.onCreate), so callers need no context of their own.
 */
public final class ConnectivityChecker
{
    private static volatile Context appContext;

    private ConnectivityChecker()
    {
    }

    static void init (Context context)
    {
        if (context != null)
        {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    /**
     * False before init, or when there is no active, connected network.
     */
    public static boolean isConnected()
    {
        Context context = appContext;
        if (context == null)
        {
            return false;
        }

        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null)
            {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return (networkInfo != null) && networkInfo.isConnected();
            }
        }
        catch (SecurityException e)
        {
            // ACCESS_NETWORK_STATE missing: report no connection
        }

        return false;
    }
}
