/*
 * Text span that draws and measures its range with a fixed text size and with a typeface fetched
 * from FontManager by the family string, used as an asset file name. The size is in pixels as
 * TextPaint uses it and defaults to 10. FontManager must be initialized before the span is
 * rendered.
 */
package com.lormevo.sharethemeal.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontSpan extends TypefaceSpan {

    private float textSize = 10.0f;

    public FontSpan(String family) {
        super(family);
    }

    public FontSpan(String family, float textSize) {
        this(family);
        this.textSize = textSize;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        Typeface tf = FontManager.getInstance().getTypeface(getFamily());
        paint.setTextSize(textSize);
        paint.setTypeface(tf);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        Typeface tf = FontManager.getInstance().getTypeface(getFamily());
        paint.setTextSize(textSize);
        paint.setTypeface(tf);
    }
}
