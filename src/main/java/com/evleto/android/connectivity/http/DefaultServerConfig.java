/*
 * Fixed fallback server settings used when a loader has no Settings: plain HTTP (inherited), a dev
 * environment, API version 1, a placeholder app version and no session token.
 */
package com.evleto.android.connectivity.http;

public class DefaultServerConfig extends AbstractServerConfig {

    @Override
    public String getServerName()
    {
        return "api.server.example";
    }

    @Override
    public String getContextPath()
    {
        return "/service";
    }

    @Override
    public String getApiVersion()
    {
        return "1";
    }

    @Override
    public String getAppVersion()
    {
        return "0.0.0.0";
    }

    @Override
    public String getEnvironment()
    {
        return "dev";
    }

    @Override
    public boolean isStandalone()
    {
        return false;
    }

    @Override
    public boolean isBranded()
    {
        return false;
    }

    @Override
    public String getPath()
    {
        return "/jep";
    }

    @Override
    public String getSessionToken()
    {
        // This null is passed straight to the codec when the request message is built.
        return null;
    }

}
