/*
 * Loads typefaces from the app's fonts asset folder and caches them by file name in one
 * process-wide instance. initialize must run with a Context before getInstance, which otherwise
 * throws; calling initialize again replaces the instance and empties its cache. getTypeface
 * creates a Typeface the first time a name is asked for and returns the cached one after that, and
 * the FontFile and TextView helpers both route through it.
 */
package com.lormevo.sharethemeal.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

    private static FontManager instance;
    private Context context;

    public Map<String, Typeface> typefaces;

    public static void initialize(Context context) {
        instance = new FontManager(context);
    }

    public static FontManager getInstance() {
        if (instance == null) {
            throw new NullPointerException("Create instance firs!");
        }
        return instance;
    }

    private FontManager(Context context) {
        this.context = context;
        typefaces = new HashMap<>();
    }

    public Typeface getTypeface(String name) {
        if (!typefaces.containsKey(name)) {
            typefaces.put(name, Typeface.createFromAsset(context.getAssets(), "fonts/" + name));
        }
        return typefaces.get(name);
    }

    public Typeface getTypeface(FontFile fontFile) {
        return getTypeface(fontFile.toString());
    }

    public void applyTypeface(FontFile fontFile, TextView...views) {
        for (TextView view : views) {
            view.setTypeface(getTypeface(fontFile));
        }
    }
}
