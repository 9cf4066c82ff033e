package com.bellalor.hiebinnova;

/**
 * Decides whether downloads may start now.
 */
public final class NetworkPolicy
{
    private NetworkPolicy()
    {
    }

    public static boolean canDownload()
    {
        return ConnectivityChecker.isConnected();
    }
}
