/*
 * Carries the outcome of a feature lookup to callers: the raw variation, its A/B flag and an
 * explanation JSON. The error constructors build an explanation from the error text and a kind,
 * FALLBACK by default, and set abtest to false. Each load method tries to read the raw variation
 * as one type; it caches the value in the matching typed field and returns it boxed, or returns
 * null when the type doesn't fit.
 */
package fwfd.com.fwfsdk.model.db;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fwfd.com.fwfsdk.util.FWFLogger;

public class FWFResult {
  public Object variation;
  public boolean abtest;
  public boolean boolVariation;
  public int intVariation;
  public float floatVariation;
  public String stringVariation;
  public JsonObject jsonVariation;
  public JsonObject explanation;

  public FWFResult() {
  }

  public FWFResult(Object var, boolean ab, JsonObject exp) {
    variation = var;
    abtest = ab;
    explanation = exp;
  }

  public FWFResult(Object var, String error) {
    JsonObject expl = new JsonObject();
    expl.addProperty("error", error);
    expl.addProperty("kind", "FALLBACK");
    variation = var;
    abtest = false;
    explanation = expl;
  }

  public FWFResult(Object var, String error, String kind) {
    JsonObject expl = new JsonObject();
    expl.addProperty("error", error);
    expl.addProperty("kind", kind);
    variation = var;
    abtest = false;
    explanation = expl;
  }


  public Object getVariation() {
    return variation;
  }

  public void setVariation(Object variation) {
    this.variation = variation;
  }

  public Object getAbtest() {
    return abtest;
  }

  public void setAbtest(boolean abtest) {
    this.abtest = abtest;
  }

  public JsonObject getExplanation() {
    return explanation;
  }

  public void setExplanation(JsonObject explanation) {
    this.explanation = explanation;
  }

  /**
   * Returns null for anything but a Boolean, including the string "true".
   */
  public Object loadBoolVariation() {
    if (variation instanceof Boolean) {
      try {
        boolVariation = (Boolean) variation;
        return boolVariation;
      } catch (Exception e) {
        FWFLogger.logError("Cannot cast variation to boolean");
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Accepts any Number and truncates it through intValue, so a Double of 3.7 gives 3 and a Long
   * beyond the int range wraps.
   */
  public Object loadIntVariation() {
    if (variation instanceof Number) {
      try {
        Number number = (Number) variation;
        intVariation = number.intValue();
        return intVariation;
      } catch (Exception e) {
        FWFLogger.logError("Cannot cast variation to int");
        return null;
      }
    }
    return null;
  }

  /**
   * Any Number is narrowed to float, so large longs and doubles can lose precision.
   */
  public Object loadFloatVariation() {
    if (variation instanceof Number) {
      try {
        Number number = (Number) variation;
        floatVariation = number.floatValue();
        return floatVariation;
      } catch (Exception e) {
        FWFLogger.logError("Cannot cast variation to float");
        return null;
      }
    }
    return null;
  }

  public Object loadStringVariation() {
    if (variation instanceof String) {
      try {
        stringVariation = (String) variation;
        return stringVariation;
      } catch (Exception e) {
        FWFLogger.logError("Cannot cast variation to string");
        return null;
      }
    }
    return null;
  }

  /**
   * Works only when the variation is JSON object text such as {"a":1}, the form FWFFeature stores
   * map variations in. A map object, a string that isn't a JSON object, or a non-string variation
   * ends in the catch and returns null.
   */
  public Object loadJsonVariation() {
    try {
      String varStr = (String) variation;
      JsonParser jsonParser = new JsonParser();
      jsonVariation = jsonParser.parse(varStr).getAsJsonObject();
      return jsonVariation;
    } catch (Exception e) {
      FWFLogger.logError("Cannot cast variation to json");
      return null;
    }
  }

  public boolean isNullVariation() {
    return variation == null;
  }
}
