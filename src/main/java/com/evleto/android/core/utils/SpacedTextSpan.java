/*
 * Draws its text one character at a time with a fixed extra gap after each, and reports a width
 * that includes those gaps.
 */
package com.evleto.android.core.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class SpacedTextSpan extends ReplacementSpan {

    private float spacing;

    public SpacedTextSpan(float spacing) {
        this.spacing = spacing;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Returns the measured width plus spacing per character, truncated to int; 5 characters 40
        // px wide with spacing 2 give 50.
        return (int) (paint.measureText(text, start, end) + (spacing * (end - start)));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        for (int i = start; i < end; i++) {
            canvas.drawText(text, i, i + 1, x, y, paint);
            x += paint.measureText(text, i, i + 1) + spacing;
        }
    }
}
