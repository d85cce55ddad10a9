/*
 * Keeps per-user translation settings in the "translations" table, one row per user and
 * translateFrom code. saveTranslation writes one LanguageSetting, getTranslations returns every
 * setting for a user, and clearTranslations empties the table. Saving keys the user by
 * UserInfo.getDisplayName. Reading tries that value first and falls back to getLogin.
 */
package com.evleto.android.core.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.UserInfo;
import com.lormevo.android.widgets.storage.StorageSource;

import java.util.ArrayList;
import java.util.List;

public class TranslationDao extends StorageAccessor {
    public TranslationDao(StorageSource readWriteStorage) {
        super(readWriteStorage);
    }

    public void saveTranslation(final UserInfo userInfo, final LanguageSetting translation) {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                ContentValues values = new ContentValues();
                values.put("userId", userInfo.getDisplayName());
                values.put("translateFrom", translation.getLanguageCode());
                values.put("translateTo", translation.getLocaleCode());
                // ContentValues stores the boolean as a number, and readTranslation turns it back
                // into true only when it equals 1.
                values.put("isOn", translation.isEnabled());
                // This is an upsert: it updates first, matching userId and translateFrom, and
                // inserts the same values only when no row was updated. A second save for the same
                // pair therefore replaces translateTo and isOn instead of adding a row.
                // insertOrThrow throws if the insert fails.
                if (dbTransaction.update("translations", values, "userId = ? and translateFrom = ?",
                        new String[]{userInfo.getDisplayName(), translation.getLanguageCode()}) == 0) {
                    dbTransaction.insertOrThrow("translations", null, values);
                }
                return null;
            }
        });
    }

    public void clearTranslations() {
        execute(new DatabaseOperation() {
            @Override
            public Object run(SQLiteDatabase dbTransaction) {
                // A failing delete is logged and swallowed, so the caller sees no error even if
                // rows remain.
                try {
                    dbTransaction.delete("translations", null, null);
                } catch (SQLiteException sqle) {
                    Log.d("TSA", "SQLite exception:" + sqle.getMessage());
                }
                return null;
            }
        });
    }

    public List<LanguageSetting> getTranslations(UserInfo userInfo) {
        List<LanguageSetting> settings = queryTranslations(userInfo.getDisplayName());
        // Rows stored under the login are returned only when none exist under the display name. A
        // user with rows under both keys gets only the display-name set.
        if (settings.isEmpty()) {
            settings = queryTranslations(userInfo.getLogin());
        }
        return settings;
    }

    private List<LanguageSetting> queryTranslations(String userId) {
        List<LanguageSetting> settings = new ArrayList<>();
        Cursor translationCursor = null;
        try {
            translationCursor = query("translations", ColumnSchemas.Tables.PlaceTables.TranslationSettings.columns,
                    "userId = ?", new String[]{userId}, null, null);
            translationCursor.moveToFirst();
            while (!translationCursor.isAfterLast()) {
                settings.add(readTranslation(translationCursor));
                translationCursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (translationCursor != null) {
                translationCursor.close();
            }
        }
        return settings;
    }

    private LanguageSetting readTranslation(Cursor cursor) {
        LanguageSetting translation = new LanguageSetting();
        // The stored userId is put into the setting through setName.
        translation.setName(cursor.getString(cursor.getColumnIndex("userId")));
        translation.setLanguageCode(cursor.getString(cursor.getColumnIndex("translateFrom")));
        translation.setLocaleCode(cursor.getString(cursor.getColumnIndex("translateTo")));
        translation.setEnabled(cursor.getInt(cursor.getColumnIndex("isOn")) == 1);
        return translation;
    }
}
