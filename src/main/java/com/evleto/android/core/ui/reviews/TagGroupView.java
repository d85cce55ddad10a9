/*
 * Holds one tag view, either a compact ReviewTagsView or a TagLabelsView grid, picked by the
 * compact flag. Selected tag ids are read from whichever view is present.
 */
package com.evleto.android.core.ui.reviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evleto.android.core.model.Tag;

import java.util.List;
import java.util.Set;

public class TagGroupView extends FrameLayout {
    private TagLabelsView gridView;
    private ReviewTagsView blockView;

    public TagGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTags(List<Tag> tags, boolean compact) {
        // A second call in the same mode keeps the existing view and ignores the new tags. Only a
        // mode change rebuilds the view.
        if((compact && blockView != null) || (!compact && gridView != null)) return;

        // Switching modes throws away the old view along with its selections.
        removeAllViews();
        gridView = null;
        blockView = null;

        if(compact) {
            blockView = new ReviewTagsView(getContext());
            blockView.populateTags(tags);

            addView(blockView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            gridView = new TagLabelsView(getContext());
            gridView.setTags(tags);

            addView(gridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Reads from the grid when it exists, otherwise from the compact view, so setTags must have
     * run first.
     */
    public Set<String> getSelectedTagIds() {
        if(gridView != null) {
            return gridView.getSelectedTagIds();
        } else {
            return blockView.getSelectedTagIds();
        }
    }
}
