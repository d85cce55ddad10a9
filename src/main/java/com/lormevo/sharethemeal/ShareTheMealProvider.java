/*
 * Content provider that exists for its startup hook: onCreate hands the provider's context to
 * FontManager.initialize, while query, getType and insert return null and delete and update report
 * zero rows.
 */
package com.lormevo.sharethemeal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lormevo.sharethemeal.ui.FontManager;

public class ShareTheMealProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Android creates content providers before calling Application.onCreate, so fonts are set
        // up early in process start.
        FontManager.initialize(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
