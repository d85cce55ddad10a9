/*
 * Shows a list of tags as horizontally centred rows stacked vertically inside a scroll view, with
 * a row wrapping when the next tag would exceed the available width. setTags builds rows from
 * scratch by filling the current row until a tag does not fit, then attaches each row followed by
 * a spacer. Sizes are derived in initViews from the section margin and the screen width, and are
 * held in static fields shared by every instance. Tapping a tag passes its text and Tag object to
 * the listener.
 */
package com.evleto.android.core.ui.widgets.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TagListView extends ScrollView {

    /**
     * Static, so every constructed TagListView overwrites these values for all instances with the
     * values computed at its own construction.
     */
    private static int tagSpacing;
    private static int tagPadding;
    private static int sectionMargin;

    static int maxRowWidth;

    private static int screenWidth;

    private static int nextTagId;

    private LinearLayout tagContainer;
    private OnTagSelectedListener onTagSelectedListener;

    public TagListView(Context context) {
        this(context, null);
    }

    public TagListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Example: a section margin of 32 px gives a padding of 32, a spacing of 16, and a
        // maxRowWidth equal to the screen width minus 64. This matches the left and right padding
        // set below.
        screenWidth = CoreUtils.getScreenWidth();
        sectionMargin = getContext().getResources().getDimensionPixelSize(R.dimen.section_margin);
        tagPadding = sectionMargin;
        tagSpacing = tagPadding / 2;
        maxRowWidth = screenWidth - sectionMargin * 2;
        setBackgroundColor(getResources().getColor(R.color.gray_container));
        setPadding(sectionMargin, sectionMargin, sectionMargin, sectionMargin);
        setVerticalScrollBarEnabled(false);
        tagContainer = new LinearLayout(getContext());
        tagContainer.setOrientation(LinearLayout.VERTICAL);
        addView(tagContainer);
    }

    /**
     * The row counter is reset, so row ids start at 0 on each call. LinkedHashMap keeps the rows
     * in creation order for display.
     */
    public void setTags(List<Tag> filters) {
        Map<Integer, TagRow> rows = new LinkedHashMap<>();

        // we find the rows that we need to show
        resetTagIndex();
        TagRow currentRow = createRow(getContext());
        rows.put(currentRow.getId(), currentRow);
        for (Tag filter : filters) {
            // When a tag does not fit, a new row is started and becomes the current row. The tag
            // that did not fit is then added to the new row.
            if (!currentRow.tryAddTag(filter)) {
                currentRow = createRow(getContext());
                rows.put(currentRow.getId(), currentRow);
                // If a tag does not fit even an empty row, this call returns false, the tag is not
                // placed, and the empty row is still shown.
                currentRow.tryAddTag(filter);
            }
        }

        // we add all rows
        tagContainer.removeAllViews();
        // A spacer of height tagSpacing follows every row, including the last one.
        for (TagRow row : rows.values()) {
            tagContainer.addView(row.arrange());
            // put spacing
            tagContainer.addView(createSpacer());
        }
    }

    private View createSpacer() {
        View spacer = new View(getContext());
        spacer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, tagSpacing));
        return spacer;
    }

    public OnTagSelectedListener getOnTagSelected() {
        return onTagSelectedListener;
    }

    public void setOnTagSelected(OnTagSelectedListener onTagSelectedListener) {
        this.onTagSelectedListener = onTagSelectedListener;
    }

    public static void resetTagIndex() {
        nextTagId = 0;
    }

    /**
     * Uses and advances the static counter, so ids are unique only between calls to resetTagIndex.
     */
    public TagRow createRow(Context context) {
        return new TagRow(context, nextTagId++);
    }

    public interface OnTagSelectedListener {
        void onTagSelected(String tagLabel, Tag tag);
    }

    /**
     * A TagRow is a set of horizontal TagViews.
     */
    private class TagRow extends LinearLayout {

        private int rowWidth;
        private int id;
        private List<TextView> tagViews;

        TagRow(Context context, int id) {
            super(context);
            this.tagViews = new ArrayList<>();
            this.id = id;
            setGravity(Gravity.CENTER_HORIZONTAL);
        }

        /**
         * Tries to add a tag into this row.
         *
         * @param tag filter to add
         * @return true if it could be added, false otherwise
         */
        public boolean tryAddTag(Tag tag) {
            return fitsAndAdd(tag);
        }

        /**
         * Returns the row's index from setTags rather than an id assigned to the view.
         */
        @Override
        public int getId() {
            return id;
        }

        /**
         * The fit test always counts one spacing, even for the first tag, but the stored width
         * adds spacing only after the first. Example: with maxRowWidth 1000, padding 40 and
         * spacing 20, tags of width 300 give 400 <= 1000 (width 380), then 780 <= 1000 (width
         * 760), then 1160 > 1000, so the third tag starts a new row.
         */
        private boolean fitsAndAdd(Tag tag) {
            TextView tagView = createTagView(tag);
            int tagWidth = CoreUtils.measureTextWidth(tagView, tag.getDescription());
            if (rowWidth + tagWidth + tagPadding * 2 + tagSpacing <= maxRowWidth) {
                rowWidth += tagWidth + tagPadding * 2 + (tagViews.isEmpty() ? 0 : tagSpacing); // we add the spacing
                tagViews.add(tagView);
                return true;
            }
            return false;
        }

        private TextView createTagView(final Tag tag) {
            // Inflated against this row without attaching, so it gets this row's LinearLayout
            // params, which arrange copies later.
            TextView tagView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tag_view, this, false);
            // The text is white while pressed and enabled, and black in every other state.
            tagView.setTextColor(new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                    new int[]{}
            }, new int[]{
                    getContext().getResources().getColor(R.color.white),
                    getContext().getResources().getColor(R.color.text_black)
            }));
            tagView.setPadding(tagPadding, 0, tagPadding, 0);
            tagView.setText(tag.getDescription());
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textView = (TextView) v;
                    if (onTagSelectedListener != null) {
                        onTagSelectedListener.onTagSelected(textView.getText().toString(), tag);
                    }
                }
            });
            return tagView;
        }

        /**
         * Clearing the children first lets arrange be called again without adding the same views
         * twice. Every tag except the first gets a left margin of tagSpacing, which matches the
         * spacing counted in fitsAndAdd.
         */
        public ViewGroup arrange() {
            removeAllViews();
            for (int i = 0; i < tagViews.size(); i++) {
                TextView tagView = tagViews.get(i);
                if (i > 0) {
                    // we add spacing
                    LayoutParams layoutParams = new LayoutParams(tagView.getLayoutParams());
                    layoutParams.setMargins(tagSpacing, 0, 0, 0);
                    tagView.setLayoutParams(layoutParams);
                }
                addView(tagView);
            }
            return this;
        }
    }
}
