/*
 * Holds one feature evaluation: its variation, A/B flag, explanation JSON, access token, creation
 * time, subscription flag and relevant context. Instances come from a network result, from an
 * error as a fallback, or from a stored row rebuilt by FWFDbHelper. contentValues turns an
 * instance into row values for that helper, and isValid compares the creation time with the
 * configured expiration.
 */
package fwfd.com.fwfsdk.model.db;

import android.content.ContentValues;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fwfd.com.fwfsdk.network.FWFPut;
import fwfd.com.fwfsdk.util.FWFBytes;
import fwfd.com.fwfsdk.util.FWFLogger;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class FWFFeature {
  private String key;
  private Object variation;
  private boolean abTest;
  private JsonObject explanation;
  private String accessToken;
  private long date;

  private int subscribe;
  private String relevantContext;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Object getVariation() {
    return variation;
  }

  public void setVariation(Object variation) {
    this.variation = variation;
  }

  public boolean getAbTest() {
    return abTest;
  }

  public void setAbTest(boolean abTest) {
    this.abTest = abTest;
  }

  public JsonObject getExplanation() {
    return explanation;
  }

  public void setExplanation(JsonObject explanation) {
    this.explanation = explanation;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public String getRelevantContext() {
    return relevantContext;
  }

  public void setRelevantContext(String relevantContext) {
    this.relevantContext = relevantContext;
  }

  public void setSubscribe(int subscribe) {
    this.subscribe = subscribe;
  }

  public int getSubscribe() {
    return subscribe;
  }

  public String getAccessToken() {
    return this.accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public FWFFeature() {
  }

  /**
   * Copies the network result and stamps the current time. The explanation is serialized with Gson
   * and parsed back into a JsonObject; if that yields no object, as with a null explanation that
   * serializes to "null", an explanation holding only an error message is used instead.
   */
  public FWFFeature(String forKey, FWFPut put, int subscribe, String token) {
    key = forKey;
    variation = put.getVariation();
    abTest = put.getAbtest();
    accessToken = token;

    Gson gson = new Gson();
    String json = gson.toJson(put.getExplanation());
    try {
      JsonParser jsonParser = new JsonParser();
      explanation = jsonParser.parse(json).getAsJsonObject();
    } catch (Exception e) {
      FWFLogger.logError("FWFFeature - Cannot create json from explanation");
      explanation = new JsonObject();
      explanation.addProperty("error", "FWFFeature - Cannot create json from explanation");
    }
    date = Calendar.getInstance().getTimeInMillis();
    this.subscribe = subscribe;
  }

  /**
   * Builds a fallback with a null variation and a FALLBACK explanation carrying the error message,
   * stamped with the current time.
   */
  public FWFFeature(String forKey, String token, int subscribe, String errorMessage) {
    key = forKey;
    accessToken = token;
    abTest = false;
    JsonObject expl = new JsonObject();
    expl.addProperty("kind", "FALLBACK");
    expl.addProperty("error", errorMessage);
    explanation = expl;
    variation = null;
    date = Calendar.getInstance().getTimeInMillis();
    this.subscribe = subscribe;
  }

  /**
   * Builds row values without the subscribe column. A variation that is a Gson LinkedTreeMap is
   * replaced on this object by its JSON text before serializing, so afterwards getVariation
   * returns that string, and so do later reads from the database. If serializing throws
   * IOException, the blob stays empty.
   */
  ContentValues contentValues() {
    ContentValues values = new ContentValues();
    values.put(FWFContract.FeatureEntry.COLUMN_KEY, key);
    values.put(FWFContract.FeatureEntry.COLUMN_ACCESS_TOKEN, accessToken);
    byte[] variationBlob = new byte[0];
    try {
      if (variation instanceof LinkedTreeMap) {
        JsonElement element = new Gson().toJsonTree(variation);
        JsonObject jsonObject = element.getAsJsonObject();
        variation = jsonObject.toString();
      }
      variationBlob = FWFBytes.toByteArray(variation);
    } catch (IOException e) {
      FWFLogger.logError("FWFFeature: Cannot convert Object to byte[]");
    }
    values.put(FWFContract.FeatureEntry.COLUMN_VARIATION, variationBlob);
    // SQLite stores the boolean as 1 or 0, which FWFDbHelper reads back with getInt.
    values.put(FWFContract.FeatureEntry.COLUMN_ABTEST, abTest);
    values.put(FWFContract.FeatureEntry.COLUMN_EXPLANATION, explanation.toString());
    values.put(FWFContract.FeatureEntry.COLUMN_DATE, date);
    values.put(FWFContract.FeatureEntry.COLUMN_RELEVANT_CONTEXT, relevantContext);

    return values;
  }

  /**
   * Used for inserts, where the schema requires subscribe, and for updates of subscribed features.
   */
  ContentValues contentValuesWithSubscribe() {
    ContentValues values = contentValues();
    values.put(FWFContract.FeatureEntry.COLUMN_SUBSCRIBE, subscribe);

    return values;
  }

  /**
   * Both sides are truncated to whole minutes: with an expiration of 90 seconds the limit is 1
   * minute, so a feature 59 seconds old is valid and one 60 seconds old is not. Math.abs makes a
   * date in the future count as age too.
   */
  public boolean isValid() {
    long currentDate = Calendar.getInstance().getTimeInMillis();
    long diff = Math.abs(currentDate - date);
    return TimeUnit.MILLISECONDS.toMinutes(diff) <
      TimeUnit.SECONDS.toMinutes((long) FWFConfig.getInstance().getFeatureExpirationTime());
  }

  /**
   * Two features are equal when their keys match, whatever their tokens or variations.
   */
  @Override
  public boolean equals(Object object) {
    FWFFeature feature = (FWFFeature) object;
    return this.getKey().equals(feature.getKey());
  }
}
