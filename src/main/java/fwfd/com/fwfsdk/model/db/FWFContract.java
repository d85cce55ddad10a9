/*
 * Names the SQLite table and columns for cached features, so the schema, queries and row
 * conversions in this package all use one set of identifiers; the row id column comes from
 * BaseColumns._ID.
 */
package fwfd.com.fwfsdk.model.db;

import android.provider.BaseColumns;

public class FWFContract {
  private FWFContract() {
  }

  /* Inner class that defines the table contents */
  public static abstract class FeatureEntry implements BaseColumns {
    public static final String TABLE_NAME = "FWFFeature";
    public static final String COLUMN_KEY = "feature_key";
    public static final String COLUMN_VARIATION = "variation";
    public static final String COLUMN_ABTEST = "abtest";
    public static final String COLUMN_EXPLANATION = "explanation";
    /**
     * Holds comma-wrapped attribute names, which the helper's LIKE queries match against.
     */
    public static final String COLUMN_RELEVANT_CONTEXT = "relevant_context";
    public static final String COLUMN_DATE = "date_feature";
    public static final String COLUMN_SUBSCRIBE = "subscribe";
    public static final String COLUMN_ACCESS_TOKEN = "access_token";
  }
}
