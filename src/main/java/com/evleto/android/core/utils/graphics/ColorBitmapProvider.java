/*
 * Colour parsing is static and needs no instance, while the bitmap builders run on a singleton
 * created on first use. getColorBitmap reads resources from the application held by CoreManager.
 * Every bitmap built here is a new ARGB_8888 bitmap drawn with anti-aliasing and owned by the
 * caller; the source bitmaps passed in are only read.
 */
package com.evleto.android.core.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.evleto.android.core.CoreManager;

/**
 * Parses the colour specs sent by the server and builds coloured bitmaps (tinted icons, rounded
 * markers, overlays).
 */
public class ColorBitmapProvider {

    /**
     * Created on the first getInstance call and then reused.
     */
    private static ColorBitmapProvider instance;

    private ColorBitmapProvider() {}

    public static ColorBitmapProvider getInstance() {
        if (instance == null) {
            instance = new ColorBitmapProvider();
        }
        return instance;
    }

    /**
     * A colour given as components split by the separator, "r|g|b" or "a|r|g|b" (0..255 each), or
     * as a single hex value with or without "#". An empty or unreadable spec gives 0 (no colour).
     */
    public static int parseColor(String spec, String separatorRegex) {
        if (TextUtils.isEmpty(spec)) {
            return 0;
        }
        // The separator is a regular expression, so a character such as "|" must be passed
        // escaped, as "\\|".
        String[] parts = spec.trim().split(separatorRegex);
        // A non-numeric component makes parseFloat throw NumberFormatException, a subclass of
        // IllegalArgumentException, so it also ends in 0, the same as bad hex.
        try {
            // Three parts give an opaque colour, for example "255|128|0" becomes rgb(255, 128, 0);
            // with four parts the first is alpha.
            if (parts.length == 3) {
                return Color.rgb(component(parts[0]), component(parts[1]), component(parts[2]));
            } else if (parts.length == 4) {
                return Color.argb(component(parts[0]), component(parts[1]), component(parts[2]), component(parts[3]));
            } else if (parts.length == 1) {
                // A single part is read as hex after "#", so "ff8000" and "#ff8000" give the same
                // colour.
                String hex = parts[0].startsWith("#") ? parts[0] : "#" + parts[0];
                return Color.parseColor(hex);
            }
        } catch (IllegalArgumentException e) {
            // unreadable specs give no colour
        }
        // Also reached for two parts, or for five or more.
        return 0;
    }

    private static int component(String value) {
        // Components may be decimals and are rounded, then clamped to 0..255, so "127.6" gives
        // 128, "300" gives 255 and "-4" gives 0.
        return Math.max(0, Math.min(255, Math.round(Float.parseFloat(value.trim()))));
    }

    /**
     * Every builder here creates its bitmaps through this method; a zero or negative size makes
     * the platform throw.
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * The drawable resource as a bitmap, tinted with the colour.
     */
    public Bitmap getColorBitmap(int resId, int color) {
        // decodeResource returns null for a resource it can't decode as a bitmap, such as a vector
        // drawable, and then no tinted copy is made.
        Bitmap source = BitmapFactory.decodeResource(CoreManager.getInstance().getApplication().getResources(), resId);
        if (source == null) {
            return null;
        }
        Bitmap result = createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the source's alpha and replaces its colour, so the icon's shape stays and
        // every visible pixel takes the tint.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        // The source is drawn at the origin on a bitmap of the same size, so the result matches it
        // pixel for pixel.
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * A square of the given size with rounded corners, filled with the colour, with the source
     * scaled to fit and centred on it.
     */
    public Bitmap createRoundedBitmap(Bitmap source, int color, int size, int cornerRadius) {
        Bitmap result = createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRoundRect(new RectF(0, 0, size, size), cornerRadius, cornerRadius, paint);
        // A null or empty source leaves only the coloured rounded square.
        if (source != null && source.getWidth() > 0 && source.getHeight() > 0) {
            // The scale fits the longer side and also enlarges small sources. For example, a
            // 200x100 source in a 50 square gives 0.25, so a 50x25 image is drawn from (0,12) to
            // (50,37).
            float scale = Math.min((float) size / source.getWidth(), (float) size / source.getHeight());
            int w = Math.round(source.getWidth() * scale);
            int h = Math.round(source.getHeight() * scale);
            Rect dst = new Rect((size - w) / 2, (size - h) / 2, (size + w) / 2, (size + h) / 2);
            // FILTER_BITMAP_FLAG smooths the resized source, and the null source rect means the
            // whole bitmap is drawn.
            canvas.drawBitmap(source, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }

    /**
     * A square of the colour with a clear circle in the middle (the crop overlay).
     */
    public Bitmap createColorBitmap(int color, int size) {
        // This check keeps createBitmap from throwing on a zero or negative size.
        if (size <= 0) {
            return null;
        }
        Bitmap result = createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(color);
        Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The radius is half the side, so the circle touches all four edges. CLEAR makes those
        // pixels fully transparent, which leaves colour only in the corners.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, clear);
        return result;
    }

    public void applyBackground(View view, int color) {
        view.setBackgroundColor(color);
    }
}
