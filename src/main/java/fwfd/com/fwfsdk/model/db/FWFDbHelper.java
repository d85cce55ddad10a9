/*
 * Caches evaluated feature flags in a local SQLite table, one row per feature key and access
 * token, through a single process-wide helper. Writes go through insertOrUpdateFeature, which
 * checks for an existing row, then updates or inserts it, and afterwards clears the matching
 * key-plus-token entry from the data manager's unfinished set. Reads select rows by key and token,
 * by attribute named in the relevant context, by subscription flag, or all rows, and every row
 * read as a feature is rebuilt by getFeatureFromCursor. The query methods hold the helper's lock,
 * close each cursor and then close the database before returning.
 */
package fwfd.com.fwfsdk.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fwfd.com.fwfsdk.manager.FWFDataManager;
import fwfd.com.fwfsdk.util.FWFBytes;
import fwfd.com.fwfsdk.util.FWFLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FWFDbHelper extends SQLiteOpenHelper {
  private static FWFDbHelper instance;
  /**
   * Lazily creates the one helper under the class lock and keeps the application context rather
   * than the caller's, so later calls with any context return the same instance.
   */
  public static synchronized FWFDbHelper getInstance(Context context) {
    if (instance == null) {
      instance = new FWFDbHelper(context.getApplicationContext());
    }
    return instance;
  }

  //If you change the database schema, you must increment the database version.
  private static final int DATABASE_VERSION = 3;
  private static final String DATABASE_NAME = "FWF.db";

  /**
   * Key plus access token identifies a row, but no table constraint enforces it; uniqueness relies
   * on insertOrUpdateFeature checking before it inserts. Date and subscribe are NOT NULL, so an
   * insert must supply subscribe, which is why insertFeature uses contentValuesWithSubscribe.
   */
  private static final String SQL_CREATE_TABLE_FEATURE =
    "CREATE TABLE " + FWFContract.FeatureEntry.TABLE_NAME + "(" +
      FWFContract.FeatureEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " +
      FWFContract.FeatureEntry.COLUMN_KEY + " TEXT NOT NULL" + ", " +
      FWFContract.FeatureEntry.COLUMN_ACCESS_TOKEN + " TEXT NOT NULL" + ", " +
      FWFContract.FeatureEntry.COLUMN_VARIATION + " BLOB" + ", " +
      FWFContract.FeatureEntry.COLUMN_ABTEST + " INTEGER" + ", " +
      FWFContract.FeatureEntry.COLUMN_EXPLANATION + " STRING" + ", " +
      FWFContract.FeatureEntry.COLUMN_RELEVANT_CONTEXT + " STRING" + ", " +
      FWFContract.FeatureEntry.COLUMN_DATE + " LONG NOT NULL" + ", " +
      FWFContract.FeatureEntry.COLUMN_SUBSCRIBE + " INTEGER NOT NULL" +
      " )";

  private static final String SQL_DELETE_TABLE_FEATURE =
    "DROP TABLE IF EXISTS " + FWFContract.FeatureEntry.TABLE_NAME;

  private FWFDbHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(SQL_CREATE_TABLE_FEATURE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The upgrade policy is to discard the data and start over
    if (newVersion > 1) {
      db.execSQL(SQL_DELETE_TABLE_FEATURE);
      db.execSQL(SQL_CREATE_TABLE_FEATURE);
    }
  }

  /**
   * Returns subscribed rows whose relevant_context contains attr as a whole comma-delimited entry:
   * for attr "city" the pattern is "%,city,%", which matches ",country,city," but not
   * ",cityName,". This needs the stored context to start and end with a comma. SQLite's LIKE
   * ignores ASCII case by default.
   */
  public ArrayList<FWFFeature> featuresThatEvaluateAttr(String attr) {
    synchronized (this) {
      SQLiteDatabase db = this.getReadableDatabase();
      ArrayList<FWFFeature> features = new ArrayList<FWFFeature>();
      Cursor cursor = db.query(
        FWFContract.FeatureEntry.TABLE_NAME, // Table
        null, // Columns
        FWFContract.FeatureEntry.COLUMN_RELEVANT_CONTEXT + " LIKE ? " +
          "and " + FWFContract.FeatureEntry.COLUMN_SUBSCRIBE + " = ?", // where
        new String[]{"%," + attr + ",%", "1"},
        null, null, null);

      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            FWFFeature feature = getFeatureFromCursor(cursor);
            features.add(feature);
          } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
          cursor.close();
        }
      }
      db.close();
      return features;
    }
  }

  /**
   * Runs the same query once per attribute and merges the results, keeping the first row seen for
   * each key-plus-token pair; a feature whose context is ",a,b," matches both "a" and "b" but is
   * added once. Order follows attrs and then cursor order, and an empty list returns an empty
   * result without querying.
   */
  public ArrayList<FWFFeature> featuresThatEvaluateAttrs(ArrayList<String> attrs) {
    synchronized (this) {
      SQLiteDatabase db = this.getReadableDatabase();
      ArrayList<FWFFeature> features = new ArrayList<FWFFeature>();
      Set<String> keys = new HashSet<String>();
      for (String attr : attrs) {
        Cursor cursor = db.query(
          FWFContract.FeatureEntry.TABLE_NAME, // Table
          null, // Columns
          FWFContract.FeatureEntry.COLUMN_RELEVANT_CONTEXT + " LIKE  ? " +
            "and " + FWFContract.FeatureEntry.COLUMN_SUBSCRIBE + " = ?", // where
          new String[]{"%," + attr + ",%", "1"},
          null, null, null);

        if (cursor != null) {
          if (cursor.moveToFirst()) {
            do {
              FWFFeature feature = getFeatureFromCursor(cursor);
              // Key and token are joined with no separator, the same composite that
              // insertOrUpdateFeature passes to removeUnfinished.
              String key = String.format("%s%s", feature.getKey(), feature.getAccessToken());
              if (!keys.contains(key)) {
                keys.add(key);
                features.add(feature);
              }
            } while (cursor.moveToNext());
          }
          if (!cursor.isClosed()) {
            cursor.close();
          }
        }
      }
      db.close();
      return features;
    }
  }

  /**
   * Errors from the existence check or the write are logged and swallowed, so the caller never
   * sees a failed save; removeUnfinished runs afterwards in either case.
   */
  public void insertOrUpdateFeature(FWFFeature feature) {
    try {
      if (existsFeature(feature.getKey(), feature.getAccessToken())) {
        updateFeature(feature);
      } else {
        insertFeature(feature);
      }
    } catch (Exception e) {
      FWFLogger.logError("FWFDataManager: Error insert or update feature in DB.");
    }
    FWFDataManager.getInstance().removeUnfinished(feature.getKey().concat(feature.getAccessToken()));
  }


  /**
   * Returns every row for all access tokens, including "ERROR" placeholders for rows that fail to
   * decode.
   */
  public ArrayList<FWFFeature> getAllFeatures() {
    synchronized (this) {
      ArrayList<FWFFeature> features = new ArrayList<FWFFeature>();
      SQLiteDatabase db = this.getReadableDatabase();
      String selectQuery = "select * from " + FWFContract.FeatureEntry.TABLE_NAME;
      Cursor cursor = db.rawQuery(selectQuery, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            FWFFeature feature = getFeatureFromCursor(cursor);
            features.add(feature);
          } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
          cursor.close();
        }
      }
      db.close();
      return features;
    }
  }

  private synchronized void insertFeature(FWFFeature feature) {
    // Gets the data repository in write mode
    SQLiteDatabase db = this.getWritableDatabase();
    // If insertOrThrow raises, setTransactionSuccessful is skipped, so endTransaction in the
    // finally block rolls the insert back and the exception reaches insertOrUpdateFeature, which
    // logs it.
    db.beginTransaction();

    try {
      // Insert the new row
      db.insertOrThrow(FWFContract.FeatureEntry.TABLE_NAME, null, feature.contentValuesWithSubscribe());
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      db.close();
    }
  }

  private synchronized void updateFeature(FWFFeature feature) {
    // Gets the data repository in write mode
    SQLiteDatabase db = this.getWritableDatabase();

    // Unsubscribed updates leave the subscribe column out, so a row stored with subscribe 1 keeps
    // it when refreshed with 0; an update only ever writes the value 1.
    ContentValues values = feature.contentValues();
    if (feature.getSubscribe() == 1) {
      // Subscribed features also store the subscribe flag
      values = feature.contentValuesWithSubscribe();
    }

    // Every other column, relevant_context included, is overwritten with the feature's current
    // value, even when that value is null.
    db.update(FWFContract.FeatureEntry.TABLE_NAME, values,
      FWFContract.FeatureEntry.COLUMN_KEY + " = ? AND " + FWFContract.FeatureEntry.COLUMN_ACCESS_TOKEN + " = ?",
      new String[]{feature.getKey(), feature.getAccessToken()});
    db.close();
  }

  /**
   * True when at least one row matches, since moveToFirst returns false on an empty cursor.
   */
  private synchronized boolean existsFeature(String key, String accessToken) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = db.query(
      FWFContract.FeatureEntry.TABLE_NAME, // Table
      null, // Columns
      FWFContract.FeatureEntry.COLUMN_KEY + " = ? AND " + FWFContract.FeatureEntry.COLUMN_ACCESS_TOKEN + " = ?", // where
      new String[]{key, accessToken},
      null, null, null);

    boolean exists = false;
    if (cursor != null) {
      exists = cursor.moveToFirst();
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    db.close();
    return exists;
  }

  /**
   * Returns the first matching row decoded, or null if none matches; a row that fails to decode
   * comes back as the "ERROR" placeholder, not null.
   */
  public synchronized FWFFeature getFeature(String key, String accessToken) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = db.query(
      FWFContract.FeatureEntry.TABLE_NAME, // Table
      null, // Columns
      FWFContract.FeatureEntry.COLUMN_KEY + " = ? AND " + FWFContract.FeatureEntry.COLUMN_ACCESS_TOKEN + " = ?", // where
      new String[]{key, accessToken},
      null, null, null);

    FWFFeature feature = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        feature = getFeatureFromCursor(cursor);
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    db.close();
    return feature;
  }

  /**
   * Looks up several keys for one access token in a single query and maps each found row by its
   * key; keys with no row are absent from the map. Every element of keys must be a String, because
   * each one is cast before it is bound.
   */
  public HashMap<String, FWFFeature> getFeatures(Object[] keys, String accessToken) {
    synchronized (this) {
      HashMap<String, FWFFeature> features = new HashMap<String, FWFFeature>();
      SQLiteDatabase db = this.getReadableDatabase();
      // Builds "(?,?,…,?,)" with one placeholder per key, then drops the trailing comma; for 3
      // keys "(?,?,?,)" becomes "(?,?,?)". With zero keys the clause stays "()" and matches nothing.
      String argsInStatement = "(" + new String(new char[keys.length]).replace("\0", "?,") + ")";
      String where = FWFContract.FeatureEntry.COLUMN_KEY + " in " +
        (keys.length == 0 ? argsInStatement :
          new StringBuilder(argsInStatement).deleteCharAt(argsInStatement.length() - 2).toString()) +
        " AND " + FWFContract.FeatureEntry.COLUMN_ACCESS_TOKEN + " = ?";
      // Arguments are bound in placeholder order, keys first and the access token last; keys
      // {"a","b"} give {"a","b",token}.
      String[] values = new String[keys.length + 1];
      for (int i = 0; i < keys.length; i++) {
        values[i] = (String) keys[i];
      }
      values[values.length - 1] = accessToken;
      Cursor cursor = db.query(
        FWFContract.FeatureEntry.TABLE_NAME, // Table
        null, // Columns
        where, // queryString
        values,
        null, null, null);

      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            FWFFeature feature = getFeatureFromCursor(cursor);
            features.put(feature.getKey(), feature);
          } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
          cursor.close();
        }
      }
      db.close();
      return features;
    }
  }

  /**
   * Rebuilds a feature from the current cursor row: the abtest integer becomes a boolean, with
   * non-zero meaning true, and the variation blob is deserialized with FWFBytes. relevant_context
   * is not read, so the result's relevantContext stays null. Any failure returns a placeholder
   * whose key is "ERROR" and whose other fields are unset, and callers add it to their results
   * like a normal row.
   */
  private FWFFeature getFeatureFromCursor(Cursor cursor) {
    try {
      int abtestInt = cursor.getInt(cursor.getColumnIndex(FWFContract.FeatureEntry.COLUMN_ABTEST));
      String key = cursor.getString(cursor.getColumnIndex(FWFContract.FeatureEntry.COLUMN_KEY));
      long date = cursor.getLong(cursor.getColumnIndex(FWFContract.FeatureEntry.COLUMN_DATE));
      String explanationStr = cursor.getString(cursor.getColumnIndex(FWFContract.FeatureEntry.COLUMN_EXPLANATION));
      String accessToken = cursor.getString(cursor.getColumnIndex(FWFContract.FeatureEntry.COLUMN_ACCESS_TOKEN));
      JsonParser jsonParser = new JsonParser();
      // getAsJsonObject throws when the text parses to something other than an object, which sends
      // the row to the placeholder.
      JsonObject explanation = jsonParser.parse(explanationStr).getAsJsonObject();
      int subscribe = cursor.getInt(cursor.getColumnIndex(FWFContract.FeatureEntry.COLUMN_SUBSCRIBE));
      FWFFeature newFeature = new FWFFeature();
      newFeature.setKey(key);
      newFeature.setAbTest(abtestInt != 0 ? true : false);
      newFeature.setExplanation(explanation);
      newFeature.setAccessToken(accessToken);
      newFeature.setDate(date);
      newFeature.setSubscribe(subscribe);
      // ClassNotFoundException and IOException are the checked exceptions of this deserialization;
      // any other exception, such as a bad explanation, falls to the last catch.
      Object variation = FWFBytes.toObject(cursor.getBlob(cursor.getColumnIndex(FWFContract.FeatureEntry.COLUMN_VARIATION)));
      newFeature.setVariation(variation);

      return newFeature;
    } catch (ClassNotFoundException e) {
      FWFLogger.logError("FWFDbHelper: Cannot convert byte[] to Object");
      return featureError();
    } catch (IOException e) {
      FWFLogger.logError("FWFDbHelper: Cannot convert byte[] to Object");
      return featureError();
    } catch (Exception e) {
      FWFLogger.logError("FWFDbHelper: Cannot convert string to json");
      return featureError();
    }
  }

  private FWFFeature featureError() {
    FWFFeature feature = new FWFFeature();
    feature.setKey("ERROR");
    return feature;
  }

  /**
   * Returns rows with subscribe = 1 for every access token.
   */
  public ArrayList<FWFFeature> getSubscribedFeatures() {
    synchronized (this) {
      ArrayList<FWFFeature> features = new ArrayList<FWFFeature>();
      SQLiteDatabase db = this.getReadableDatabase();

      String selectQuery = "select * from " + FWFContract.FeatureEntry.TABLE_NAME +
        " WHERE " + FWFContract.FeatureEntry.COLUMN_SUBSCRIBE + " = 1";
      Cursor cursor = db.rawQuery(selectQuery, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            FWFFeature feature = getFeatureFromCursor(cursor);
            features.add(feature);
          } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
          cursor.close();
        }
      }
      db.close();
      return features;
    }
  }

  /**
   * Fetches rows whose key is in the list, across all access tokens. The values are inlined as
   * escaped literals rather than bound as arguments.
   */
  public ArrayList<FWFFeature> getFWFFeaturesIn(String[] features) {
    synchronized (this) {
      ArrayList<FWFFeature> fwfFeatures = new ArrayList<FWFFeature>();
      SQLiteDatabase db = this.getReadableDatabase();

      String selectQuery = "select * from " + FWFContract.FeatureEntry.TABLE_NAME +
        " WHERE " + FWFContract.FeatureEntry.COLUMN_KEY + " IN " + createINClause(features);
      Cursor cursor = db.rawQuery(selectQuery, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            FWFFeature feature = getFeatureFromCursor(cursor);
            fwfFeatures.add(feature);

          } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
          cursor.close();
        }
      }
      db.close();
      return fwfFeatures;
    }
  }

  /**
   * Joins the values into a parenthesised list of quoted literals, so {"a","it's"} becomes
   * ('a','it''s'); an empty array gives "()", which SQLite accepts and which matches no rows.
   */
  private String createINClause(String[] values) {
    String inClause = "(";
    boolean first = true;
    for (String value : values) {
      if (first) {
        first = false;
      } else {
        inClause += ",";
      }
      // Quoted and escaped SQL string literal
      inClause += DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
    inClause += ")";

    return inClause;
  }

  /**
   * Returns only the decoded variation of the matching row. It is null both when no row matches
   * and when the row fails to decode, because the error placeholder carries no variation.
   */
  public synchronized Object getLastVariation(String key, String accessToken) {
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = db.query(
      FWFContract.FeatureEntry.TABLE_NAME, // Table
      null, // Columns
      FWFContract.FeatureEntry.COLUMN_KEY + " = ? AND " + FWFContract.FeatureEntry.COLUMN_ACCESS_TOKEN + " = ?", // where
      new String[]{key, accessToken},
      null, null, null);

    Object variation = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        variation = getFeatureFromCursor(cursor).getVariation();
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    db.close();
    return variation;
  }

  /**
   * Deletes every row but keeps the table, logging the row count before and after; a null where
   * clause makes delete remove all rows.
   */
  public synchronized void deleteTable() {
    SQLiteDatabase db = this.getReadableDatabase();
    long count = DatabaseUtils.queryNumEntries(db, FWFContract.FeatureEntry.TABLE_NAME);

    db.delete(FWFContract.FeatureEntry.TABLE_NAME, null, null);

    long countAfterDelete = DatabaseUtils.queryNumEntries(db, FWFContract.FeatureEntry.TABLE_NAME);
    FWFLogger.logInfo("FWF: Count of rows in table: " + count);
    FWFLogger.logInfo("FWF: Data Base erased");
    FWFLogger.logInfo("FWF: Count of rows in table: " + countAfterDelete);
  }
}
