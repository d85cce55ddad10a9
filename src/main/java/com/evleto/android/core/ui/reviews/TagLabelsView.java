/*
 * Lays out toggleable tag buttons in a wrapping flow. setTags replaces every button, and each
 * button keeps its Tag key as the view tag and gets equal margins on all sides. A tap flips a
 * button's selection, and getSelectedTagIds returns the keys of the selected buttons. Selections
 * are lost whenever setTags runs again.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.ui.home.LormevoActionButton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

public class TagLabelsView extends FrameLayout {

    private ViewGroup container;
    private int margin;

    public TagLabelsView(Context context) {
        this(context, null);
    }

    public TagLabelsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagLabelsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.tag_labels_view, this);

        container = (ViewGroup) findViewById(R.id.tgv_improve_container);
        margin = getResources().getDimensionPixelSize(R.dimen.rf_tag_margin);
    }

    public void setTags(List<Tag> improvementTags) {
        // Clearing first drops earlier buttons and their selections; an empty list leaves the
        // container empty.
        container.removeAllViews();

        for (Tag tag : improvementTags) {
            LormevoActionButton tagButton = createTagButton();
            tagButton.setCustomText(tag.getDescription());
            tagButton.setTag(tag.getKey());

            FlowLayout.LayoutParams flowLayoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            // The same margin on every side means two neighbouring buttons are two margins apart.
            flowLayoutParams.leftMargin = margin;
            flowLayoutParams.rightMargin = margin;
            flowLayoutParams.topMargin = margin;
            flowLayoutParams.bottomMargin = margin;
            container.addView(tagButton, flowLayoutParams);
        }
    }

    /**
     * Reads only the container's direct children, and the cast assumes each stored key is a
     * String; duplicate keys collapse in the set.
     */
    public Set<String> getSelectedTagIds() {
        Set<String> tagIds = new HashSet<>();
        int count = container.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);

            if (child instanceof LormevoActionButton && child.isSelected()) {
                tagIds.add((String) child.getTag());
            }
        }
        return tagIds;
    }

    private LormevoActionButton createTagButton() {
        final LormevoActionButton tagButton = new LormevoActionButton(getContext());
        tagButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_small));
        tagButton.refresh();
        tagButton.setTextColor(getResources().getColorStateList(R.color.black_white_selector));

        tagButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                tagButton.setSelected(!tagButton.isSelected());
            }
        });
        return tagButton;
    }
}
