/*
 * Shifts the baseline of the text it covers by comparing the height of a "9" in the covering paint
 * with its height in a reference paint styled by a TextAppearanceSpan. Measuring and drawing set
 * the same shift, so layout and rendering agree.
 */
package com.evleto.android.core.utils;

import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.TextAppearanceSpan;

public class BaselineSpan extends MetricAffectingSpan {

    private TextAppearanceSpan appearanceSpan;
    private Rect referenceBounds;
    private Rect measuredBounds;
    private TextPaint referencePaint;

    private int computedShift = -1;

    public BaselineSpan(TextAppearanceSpan appearanceSpan) {
        this.appearanceSpan = appearanceSpan;
        referenceBounds = new Rect();
        measuredBounds = new Rect();
        referencePaint = new TextPaint();
    }

    public BaselineSpan(TextAppearanceSpan appearanceSpan, TextPaint tp) {
        this.appearanceSpan = appearanceSpan;
        referenceBounds = new Rect();
        measuredBounds = new Rect();

        referencePaint = tp;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.baselineShift = computeBaselineShift(tp);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        tp.baselineShift = computeBaselineShift(tp);
    }

    /**
     * Styles the reference paint, then measures a "9" in both paints. If the glyph is 30 px tall
     * in tp and 18 px in the reference, the shift becomes tp's current shift minus 12, which
     * raises the text. With the two-argument constructor, the caller's paint is restyled on every
     * call.
     */
    private int computeBaselineShift(TextPaint tp) {
        appearanceSpan.updateDrawState(referencePaint);

        referencePaint.getTextBounds("9", 0, 1, referenceBounds);

        tp.getTextBounds("9", 0, 1, measuredBounds);
        int height = measuredBounds.height();

        computedShift = tp.baselineShift - (height - referenceBounds.height());

        return computedShift;
    }
}
