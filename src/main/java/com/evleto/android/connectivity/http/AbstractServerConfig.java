/*
 * Supplies the URL assembly and a 30-second request timeout shared by server configurations;
 * subclasses provide the secure flag and the name, context and path pieces that get joined.
 */
package com.evleto.android.connectivity.http;

public abstract class AbstractServerConfig implements ServerConfig
{
    @Override
    public String buildUrl()
    {
        StringBuilder url = new StringBuilder( "http" );
        if ( isSecure() ) {
          url.append( "s" );
        }
        url.append( "://" );
        url.append( getServerName() );
        url.append( getContextPath() );
        url.append( getPath() );

        return url.toString();
    }

    public boolean isSecure() {
      return false;
    }

    @Override
    public int getTimeoutMillis()
    {
        return 30 * 1000;
    }

}
