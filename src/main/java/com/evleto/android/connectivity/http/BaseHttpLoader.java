/*
 * Holds the server configuration and the single Volley request queue that loaders send through.
 * Without Settings, the shared fixed default configuration is used; with Settings, a configuration
 * reads each value from them on demand. The queue is built lazily on the first obtainQueue call,
 * with a disk cache in the given directory. It is started and then passed to the onQueueCreated
 * hook for subclasses.
 */
package com.evleto.android.connectivity.http;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.evleto.android.connectivity.utils.Settings;

import java.io.File;

public abstract class BaseHttpLoader
{
  /**
   * Static, so every loader built without Settings shares this one instance.
   */
  protected static ServerConfig defaultConfig = new DefaultServerConfig();

  /**
   * Runtime subclass name used as the log tag, e.g. "HttpRequestLoader" for that subclass.
   */
  protected final String tag = this.getClass().getSimpleName();
  protected ServerConfig config = defaultConfig;

  /**
   * In either mode one queue is created and started on first use and reused by later
   * obtainQueue calls.
   */
  private boolean threadSafe;
  protected RequestQueue queue;

  public BaseHttpLoader()
  {
  }

  public BaseHttpLoader( Settings settings )
  {
    // Stays false when the key is absent; the no-argument constructor also leaves it false.
    threadSafe = settings.getBoolean("http.connection.manager.threadsafe", false );
    config = createConfig( settings );
  }

  private ServerConfig createConfig( final Settings settings )
  {
    // Every getter queries settings at call time, so values are read when a request is built
    // rather than copied when the loader is created.
    ServerConfig configuration = new AbstractServerConfig()
    {
      public String getServerName()
      {
        return settings.getNonBlankProperty( "http.server.name" );
      }

      public String getContextPath()
      {
        return settings.getString( "http.server.context" );
      }

      public String getApiVersion()
      {
        return settings.getNonBlankProperty( "app.api.version" );
      }

      public String getAppVersion()
      {
        String retValue = settings.getAppVersion();
        // Falls back to the same placeholder version the default configuration returns.
        return retValue == null ? "0.0.0.0" : retValue;
      }

      public String getEnvironment()
      {
        return settings.getAppType();
      }

      public boolean isStandalone()
      {
        return settings.getBoolean( "app.standalone.enabled", false );
      }

      public boolean isBranded()
      {
        return settings.getBoolean( "app.branded_enabled", false );
      }

      @Override
      public String getPath()
      {
        return settings.getNonBlankProperty( "http.server.path" );
      }

      @Override
      public boolean isSecure()
      {
        // Defaults to HTTPS when the key is missing, unlike the default configuration, which
        // inherits plain HTTP.
        return settings.getBoolean( "app.useSsl", true );
      }

      public String getSessionToken()
      {
        return settings.getAppLanguage();
      }
    };
    return configuration;
  }

  protected RequestQueue obtainQueue( File cacheDir )
  {
    RequestQueue q;

    if ( !threadSafe )
    {
      if ( queue == null )
      {
        queue = createQueue( cacheDir );
      }
      q = queue;
    }
    else
    {
      if ( queue == null )
      {
        queue = createQueue( cacheDir );
      }
      q = queue;
    }
    return q;
  }

  private RequestQueue createQueue( File cacheDir )
  {
    // 1024 * 1024 = 1,048,576 bytes of on-disk response cache.
    final int DISK_CACHE_SIZE = 1024 * 1024;  // 1Mb cache

    DiskBasedCache diskCache = new DiskBasedCache(cacheDir, DISK_CACHE_SIZE );
    BasicNetwork network = new BasicNetwork( new HurlStack() );
    RequestQueue retValue = new RequestQueue( diskCache, network );

    // The queue is started before the hook sees it, so an override receives a running queue.
    retValue.start();
    onQueueCreated( retValue );

    return retValue;
  }

  public void start() {
  }

  protected void onQueueCreated( RequestQueue queue )
  {
  }

  public void stop()
  {
  }

}
