package com.bellalor.hiebinnova;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Locale;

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

  /** The page is not a SHOUTcast status (or the url cannot have one). */
  private static final int STATUS_NOT_SHOUTCAST = -1;
  /** The server could not be reached or read. */
  private static final int STATUS_NETWORK_ERROR = -2;
  /** The server answered with an HTTP error code. */
  private static final int STATUS_HTTP_ERROR = -3;

  private static final int TIMEOUT_MILLIS = 10000;
  /** A status page is tiny; anything longer is not one. */
  private static final int MAX_PAGE_BYTES = 64 * 1024;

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
    URL statusUrl;
    try
    {
      URL url = new URL(this.streamUrl);
      String protocol = url.getProtocol().toLowerCase(Locale.US);
      if (((!"http".equals(protocol)) && (!"https".equals(protocol))) || (url.getHost() == null) || (url.getHost().length() == 0))
        return Integer.valueOf(STATUS_NOT_SHOUTCAST);
      statusUrl = new URL(protocol, url.getHost(), url.getPort(), "/7.html");
    }
    catch (MalformedURLException e)
    {
      return Integer.valueOf(STATUS_NOT_SHOUTCAST);
    }
    HttpURLConnection connection = null;
    try
    {
      URLConnection opened = statusUrl.openConnection();
      if (!(opened instanceof HttpURLConnection))
        return Integer.valueOf(STATUS_NOT_SHOUTCAST);
      connection = (HttpURLConnection) opened;
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setInstanceFollowRedirects(true);
      connection.setUseCaches(false);
      int code = connection.getResponseCode();
      if ((code < 200) || (code >= 300))
        return Integer.valueOf(STATUS_HTTP_ERROR);
      if (isCancelled())
        return null;
      String page = readPage(connection);
      if (page == null)
        return Integer.valueOf(STATUS_NOT_SHOUTCAST);
      ShoutcastInfo info = ShoutcastInfo.parse(page);
      return info != null ? info : Integer.valueOf(STATUS_NOT_SHOUTCAST);
    }
    catch (IOException e)
    {
      return Integer.valueOf(STATUS_NETWORK_ERROR);
    }
    catch (RuntimeException e)
    {
      // Some stream servers answer in ways the HTTP client cannot take.
      return Integer.valueOf(STATUS_NETWORK_ERROR);
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  /**
   * Reads the body in the charset the server names (UTF-8 otherwise). Gives null for a body too
   * long to be a status page.
   */
  private static String readPage(HttpURLConnection connection) throws IOException
  {
    InputStream in = connection.getInputStream();
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = in.read(buffer)) != -1)
      {
        bytes.write(buffer, 0, count);
        if (bytes.size() > MAX_PAGE_BYTES)
          return null;
      }
      return new String(bytes.toByteArray(), charsetOf(connection.getContentType()));
    }
    finally
    {
      in.close();
    }
  }

  private static Charset charsetOf(String contentType)
  {
    if (contentType != null)
    {
      for (String part : contentType.split(";"))
      {
        String parameter = part.trim();
        if (parameter.toLowerCase(Locale.US).startsWith("charset="))
        {
          try
          {
            return Charset.forName(parameter.substring(8).trim().replace("\"", ""));
          }
          catch (RuntimeException e)
          {
            break;
          }
        }
      }
    }
    return Charset.forName("UTF-8");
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
