/*
 * Declares the settings a loader needs: URL pieces, request metadata, the assembled URL and the
 * request timeout in milliseconds.
 */
package com.evleto.android.connectivity.http;

public interface ServerConfig
{
	public String getServerName();
	public String getContextPath();
	public String getApiVersion();
	public String getAppVersion();
	public String getEnvironment();
	public boolean isStandalone();
	public boolean isBranded();
	public String getPath();
	public String getSessionToken();
	
	public String buildUrl();

	public int getTimeoutMillis();
}
