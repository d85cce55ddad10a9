/*
 * Builds rounded-corner, state-dependent backgrounds for button-like views. createButtonDrawable
 * makes four GradientDrawables (focused, pressed or selected, disabled, default) and gathers them
 * into a StateListDrawable, and setButtonBackground installs that drawable on a view. Each faded
 * color is made by setting it on a Paint, lowering its alpha, and reading the packed color back.
 */
package com.lormevo.sharethemeal.widgets;

import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public class ButtonDrawables {
    public static void setButtonBackground(int normalColor, int selectedColor, int strokeColor, int strokeSelectedColor,
                                           int radius, View v, boolean hasBorder) {
        StateListDrawable stateListDrawable = createButtonDrawable(normalColor, selectedColor,
                strokeColor, strokeSelectedColor, radius, hasBorder);
        v.setBackgroundDrawable(stateListDrawable);
    }

    public static StateListDrawable createButtonDrawable(int normalColor, int selectedColor, int strokeColor,
                                                         int strokeSelectedColor, int radius, boolean hasBorder) {
        Paint strokeSelectedPaint = new Paint(), strokePaint = new Paint();
        if (hasBorder) {
            strokeSelectedPaint.setColor(strokeSelectedColor);
            // Calling setAlpha after setColor replaces only the alpha byte, so getColor returns
            // the same RGB at 102/255, about 40% opacity; 77 gives about 30% and 50 about 20%.
            strokeSelectedPaint.setAlpha(102);
            strokePaint.setColor(strokeColor);
            strokePaint.setAlpha(77);
        }
        // The disabled stroke does not depend on hasBorder, so a disabled button still gets a
        // faint 2px outline in strokeColor.
        Paint strokeDisabledPaint = new Paint();
        strokeDisabledPaint.setColor(strokeColor);
        strokeDisabledPaint.setAlpha(50);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        normal.setColor(normalColor);
        // Without a border the stroke width is 0, so the stroke paints are only read when
        // hasBorder is true.
        if (hasBorder)
            normal.setStroke(2, strokePaint.getColor());
        else
            normal.setStroke(0, 0);

        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadius(radius);
        selected.setColor(selectedColor);
        if (hasBorder)
            selected.setStroke(2, strokeSelectedPaint.getColor());
        else
            selected.setStroke(0, 0);

        // Focus also ignores hasBorder: a 4px opaque selectedColor stroke around the same color at
        // half alpha (128).
        GradientDrawable focus = new GradientDrawable();
        focus.setCornerRadius(radius);
        Paint focusPaint = new Paint();
        focusPaint.setColor(selectedColor);
        focusPaint.setAlpha(128);
        focus.setColor(focusPaint.getColor());
        focus.setStroke(4, selectedColor);

        GradientDrawable disabled = new GradientDrawable();
        disabled.setCornerRadius(radius);
        Paint disabledPaint = new Paint();
        disabledPaint.setColor(normalColor);
        disabledPaint.setAlpha(77);
        disabled.setColor(disabledPaint.getColor());
        disabled.setStroke(2, strokeDisabledPaint.getColor());

        // StateListDrawable uses the first entry whose states match, so order matters. Focused
        // wins over pressed, and a focused but disabled view shows focus. The empty set matches
        // every state, so it must come last.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focus);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selected);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selected);
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        stateListDrawable.addState(new int[]{}, normal);
        return stateListDrawable;
    }
}
