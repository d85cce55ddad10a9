/*
 * Mutable settings held in a singleton created on first use under a lock. apiUrl is null until
 * setApiUrl is called, and debugMode has no setter here, so it stays false.
 */
package fwfd.com.fwfsdk.model.db;

/**
 * The SDK's configuration: the flags API address, how long a stored variation stays valid (in
 * seconds) and whether the API evaluates in debug mode.
 */
public class FWFConfig {
  private static FWFConfig instance;

  private String apiUrl;
  /**
   * Defaults to 15 * 60 = 900 seconds, which is fifteen minutes.
   */
  private int featureExpirationTime = 15 * 60;
  private boolean debugMode;

  public static synchronized FWFConfig getInstance() {
    if (instance == null) {
      instance = new FWFConfig();
    }
    return instance;
  }

  public String getApiUrl() {
    return apiUrl;
  }

  public void setApiUrl(String apiUrl) {
    this.apiUrl = apiUrl;
  }

  public int getFeatureExpirationTime() {
    return featureExpirationTime;
  }

  /**
   * Takes seconds, for example 3600 for an hour; the value is stored without a range check.
   */
  public void setFeatureExpirationTime(int seconds) {
    this.featureExpirationTime = seconds;
  }

  public boolean isDebugMode() {
    return debugMode;
  }
}
