package com.bellalor.hiebinnova;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's station status from its server's SHOUTcast page /7.html. The result
 * goes to the callback on the main thread; after a failure the callback hears the negative status
 * and then ShoutcastInfo.none(), so the info dialog still opens.
 */
class MetadataFetchTask extends MetadataTask<String>
{
  interface PlaylistCallback
  {
    void onPlaylistReady(ShoutcastInfo info);

    void onFileStatus(String url, int status);
  }

  /** The page is not a SHOUTcast status, or the url cannot have one. */
  static final int STATUS_NOT_SHOUTCAST = -1;
  /** The server could not be reached or read. */
  private static final int STATUS_NETWORK_ERROR = -2;
  /** The server answered with an HTTP error code. */
  static final int STATUS_HTTP_ERROR = -3;

  private static final int TIMEOUT_MILLIS = 10000;

  private final PlaylistCallback callback;
  private volatile String streamUrl;

  MetadataFetchTask(PlaylistCallback callback)
  {
    this.callback = callback;
  }

  /**
   * Gives the parsed ShoutcastInfo, or an Integer status when there is none.
   */
  @Override
  protected Object doInBackground(String... urls)
  {
    this.streamUrl = (urls != null) && (urls.length > 0) ? urls[0] : null;
    HttpURLConnection connection = null;
    try
    {
      URL url = new URL(this.streamUrl);
      connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      if (connection.getResponseCode() / 100 != 2)
        return Integer.valueOf(STATUS_HTTP_ERROR);
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream())
      {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
          page.write(buffer, 0, count);
      }
      ShoutcastInfo info = ShoutcastInfo.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
      return info != null ? info : Integer.valueOf(STATUS_NOT_SHOUTCAST);
    }
    catch (MalformedURLException | ClassCastException e)
    {
      return Integer.valueOf(STATUS_NOT_SHOUTCAST);
    }
    catch (IOException e)
    {
      return Integer.valueOf(STATUS_NETWORK_ERROR);
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  @Override
  protected void onPostExecute(Object result)
  {
    if ((this.callback == null) || isCancelled())
      return;
    if (result instanceof ShoutcastInfo)
    {
      this.callback.onPlaylistReady((ShoutcastInfo) result);
      return;
    }
    int status = result instanceof Integer ? ((Integer) result).intValue() : STATUS_NETWORK_ERROR;
    this.callback.onFileStatus(this.streamUrl, status);
    this.callback.onPlaylistReady(ShoutcastInfo.none());
  }
}
