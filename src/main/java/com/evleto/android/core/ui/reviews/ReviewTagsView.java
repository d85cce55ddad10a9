/*
 * Shows a vertical stack of toggleable tag buttons inside a rounded, bordered background.
 * populateTags builds one button per Tag, stores the tag's key as the button's view tag, and gives
 * it a top, bottom or middle shaped background by position so the stack looks like one rounded
 * block. Tapping a button flips its selected state, and getSelectedTagIds later collects the keys
 * of the selected buttons.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.lormevo.android.widgets.RoundedDrawable;
import com.lormevo.android.widgets.drawables.DrawableFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReviewTagsView extends LinearLayout {
    public ReviewTagsView(Context context) {
        this(context, null);
    }

    public ReviewTagsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewTagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.review_tags_view, this);

        setOrientation(LinearLayout.VERTICAL);
        setBackground(new RoundedDrawable(getResources().getColor(R.color.white),
                getResources().getColor(R.color.gray_light),
                getResources().getDimensionPixelSize(R.dimen.corner_radius), 1));
    }

    /**
     * Appends without removing existing children, so a second call adds a second set of buttons;
     * an empty list adds nothing.
     */
    public void populateTags(List<Tag> tags) {
        int backgroundColor = getResources().getColor(R.color.white);
        int pressedBackgroundColor = getResources().getColor(R.color.gray_light);
        int pressedTextColor = getResources().getColor(R.color.main_color);
        int cornerRadius = getResources().getDimensionPixelSize(R.dimen.corner_radius);

        // With three tags, index 0 gets the TOP shape, index 2 BOTTOM and index 1 MIDDLE; with a
        // single tag the i == 0 check wins, so that lone button gets the TOP shape.
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            LormevoActionButton tagButton = createTagButton();
            tagButton.setCustomText(tag.getDescription());
            tagButton.setTag(tag.getKey());

            if (i == 0) {
                // Both shapes share the gray border and corner radius; the second one is filled
                // with the main colour instead of white, and stateDrawable decides which state
                // shows it.
                tagButton.setBackground(DrawableFactory.INSTANCE.stateDrawable(DrawableFactory.shapeDrawable(backgroundColor, pressedBackgroundColor, DrawableFactory.Position.TOP, cornerRadius, 1),
                        DrawableFactory.shapeDrawable(pressedTextColor, pressedBackgroundColor, DrawableFactory.Position.TOP, cornerRadius, 1)));
            } else if (i == tags.size() - 1) {
                tagButton.setBackground(DrawableFactory.INSTANCE.stateDrawable(DrawableFactory.shapeDrawable(backgroundColor, pressedBackgroundColor, DrawableFactory.Position.BOTTOM, cornerRadius, 1),
                        DrawableFactory.shapeDrawable(pressedTextColor, pressedBackgroundColor, DrawableFactory.Position.BOTTOM, cornerRadius, 1)));
            } else {
                tagButton.setBackground(DrawableFactory.INSTANCE.stateDrawable(DrawableFactory.shapeDrawable(backgroundColor, pressedBackgroundColor, DrawableFactory.Position.MIDDLE, cornerRadius, 1),
                        DrawableFactory.shapeDrawable(pressedTextColor, pressedBackgroundColor, DrawableFactory.Position.MIDDLE, cornerRadius, 1)));
            }
            // MATCH_PARENT width makes every button span the full stack, which the joined
            // top/middle/bottom shapes rely on.
            addView(tagButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Builds a new set on each call from the current selection states, so duplicate keys collapse
     * into one entry.
     */
    public Set<String> getSelectedTagIds() {
        Set<String> tagIds = new HashSet<>();
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            // The type check skips children inflated from the layout that are not tag buttons; the
            // cast assumes each key stored in populateTags is a String.
            if (child instanceof LormevoActionButton && child.isSelected()) {
                tagIds.add((String) child.getTag());
            }
        }
        return tagIds;
    }

    private LormevoActionButton createTagButton() {
        final LormevoActionButton tagButton = new LormevoActionButton(getContext());
        tagButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_small));
        tagButton.setIcons(R.drawable.ic_smiley, R.drawable.ic_smiley);
        tagButton.setGravity(Gravity.CENTER_VERTICAL);
        tagButton.setColors(getResources().getColor(R.color.white), getResources().getColor(R.color.white));
        tagButton.setTextColor(getResources().getColorStateList(R.color.black_white_selector));
        // Selection is toggled locally and nothing is notified; callers read it later through
        // getSelectedTagIds.
        tagButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                tagButton.setSelected(!tagButton.isSelected());
            }
        });
        return tagButton;
    }
}
