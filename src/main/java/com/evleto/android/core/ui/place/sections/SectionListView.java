/*
 * Shows a place's menu sections as a vertical, snapping list. A header-height slot comes first
 * (recent selections or a blank spacer), then one PlainSectionView per MenuNode, then a "go to
 * top" footer. setSections rebuilds these children. Each scroll change posts updateParallax, which
 * moves and pins the rows and reports a progress value to the OnSectionClickListener. A click on a
 * row, or on the container while a section is current, passes that section's index to the same
 * listener. That listener must be set before the first click, and translation changes are
 * forwarded to every child that accepts them.
 */
package com.evleto.android.core.ui.place.sections;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.DatedItem;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.language.GoogleAttributionView;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.ui.widgets.scrollers.SnapScrollView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.List;

public class SectionListView extends SnapScrollView implements TranslationCallback {

    private LinearLayout container;

    private int itemHeight;
    private int headerHeight;

    private View spacerView;

    private GoogleAttributionView attributionView;
    private float parallaxFactor;

    /**
     * Computed lazily by getFullParallaxFactor as (headerHeight + itemHeight) / itemHeight, then
     * kept.
     */
    private float fullParallaxFactor = -1;

    /**
     * Scroll position from the previous updateParallax call. The method returns early when the
     * position has not changed.
     */
    private int lastScrollY = 0;

    /**
     * Read once from preferences in the constructor. It decides whether the header slot holds
     * recent selections and whether updateParallax moves that header.
     */
    private boolean showRecents;

    private OnSectionClickListener sectionsMoveListener;

    private GoTopView footerView;

    /**
     * Kept so that a new setSections call can cancel the previous recent-selections request.
     */
    private CancellationTokenSource recentsTask;
    private List<? extends MenuNode> sections;

    public SectionListView(Context context) {
        this(context, null);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The "show_recents" preference defaults to false, so a blank spacer is used unless the
        // preference is set.
        showRecents = CoreManager.getPreferences().getBoolean("show_recents", false);

        container = new LinearLayout(context);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        container.setOrientation(LinearLayout.VERTICAL);

        spacerView = new View(context);
        // The header is two thirds of the screen width; for example, a 1080 px screen gives 720
        // px.
        headerHeight = (int) (2 * CoreUtils.getScreenWidth() / 3F);
        setItemHeight(getItemHeight());

        addView(container);
        container.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                SectionBaseView sv = getCurrentSection();
                if (sv != null) {
                    // The tag holds the section's position in the list as a string, set in
                    // setSections; it is parsed back to an int here.
                    sectionsMoveListener.onClick(view, Integer.parseInt(sv.getTag().toString()));
                }
            }
        });
    }

    public void setSections(List<? extends MenuNode> sections, LanguageSetting ls) {
        // All children are rebuilt. The child order is always the header slot, then the sections,
        // then the footer, and getCurrentSection and updateParallax index into the container by
        // that order.
        container.removeAllViews();
        this.sections = sections;

        if (showRecents) {
            final RecentSelectionsView recentsView = new RecentSelectionsView(getContext());
            container.addView(recentsView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
            // Cancelling the old token makes its continuation see a cancelled task, so only the
            // newest recents view receives results.
            if (recentsTask != null) {
                recentsTask.cancel();
            }
            recentsTask = new CancellationTokenSource();
            CheckoutScreen session = CoreManager.getInstance().getSession();
            session.getPromotions().listPromotions(session.getPrimaryOrder().getId(), session.getCart().getLogin(),
                    recentsTask.getToken()).continueWith(
                    new Continuation<List<DatedItem>, Object>() {
                        @Override
                        public Object then(Task<List<DatedItem>> task) {
                            // Faulted or cancelled lookups leave the recents view empty, with no
                            // retry.
                            if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                                recentsView.setSelections(task.getResult());
                            }
                            return null;
                        }
                    });
        } else {
            container.addView(spacerView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        }

        for (int i = 0, count = sections.size(); i < count; i++) {
            MenuNode ms = sections.get(i);
            SectionBaseView sv = new PlainSectionView(getContext());
            sv.bind(ms);

            // Tags are 0-based section positions, while the view's child index is one higher
            // because the header slot comes first.
            sv.setTag(String.valueOf(i));
            sv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sectionsMoveListener.onClick(v, Integer.parseInt(v.getTag().toString()));
                }
            });

            // Every row starts at progress 0; updateParallax sets the real value once scrolling
            // starts.
            sv.setProgress(0F);
            container.addView(sv);
        }

        // This runs after this.sections is assigned, so the footer height uses the new section
        // count.
        int footerHeight = computeFooterHeight(0);
        footerView = new GoTopView(getContext(), footerHeight, new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                animateScrollTo(0, 0);
            }
        });

        footerView.setBackgroundColor(getResources().getColor(R.color.white));
        container.addView(footerView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));

        View separator = new View(getContext());
        separator.setBackgroundColor(getResources().getColor(R.color.separator));
        int margin = getResources().getDimensionPixelSize(R.dimen.section_margin);

        // A 1 px separator at the top of the footer, inset by section_margin on both sides.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        footerView.addView(separator, layoutParams);

        // The attribution view is created only if translation is enabled now.
        // updateAttributionVisibility later shows or hides it, and if it was never created there
        // is nothing to toggle.
        if (ls != null && ls.isEnabled()) {
            attributionView = new GoogleAttributionView(getContext(),
                    GoogleAttributionView.AttributionStyle.SECTION_LIST, 0);
            footerView.addView(attributionView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_size), Gravity.BOTTOM));
        }
    }

    @Override
    public void onTranslationSelected(LanguageSetting language) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof TranslationCallback) {
                ((TranslationCallback) v).onTranslationSelected(language);
            }
        }
        updateAttributionVisibility(language);
    }

    public int getItemHeight() {
        // The value is loaded from section_height on first use and cached. A value of zero or less
        // is reloaded on the next call.
        if (itemHeight <= 0) {
            itemHeight = getResources().getDimensionPixelSize(R.dimen.section_height);
        }
        return itemHeight;
    }

    public void setSectionsMoveInterface(OnSectionClickListener moveListener) {
        this.sectionsMoveListener = moveListener;
    }

    @Override
    protected int computeSectionIndex(float index) {
        // Rounds and divides by three. Example: 2.6 gives (2.6 + 0.5) / 3 = 1.03, truncated to 1,
        // and 5.5 gives 6 / 3 = 2.
        return (int) ((index + 0.5f) / 3);
    }

    // Height of the filler below the sections, so that they can scroll up under the header.
    public int computeFooterHeight(int verticalPadding) {
        // Starts from the screen height minus the header height and the padding. Only a single
        // section is subtracted as well. Example: a 1920 px screen, 720 px header and no padding
        // give 1200; with one 240 px section the result is 960.
        int count = 0;
        if (sections != null) {
            count = sections.size();
        }
        int itemHeight = getItemHeight() * count;
        int height = DisplayUtils.getScreenHeight(getContext()) - headerHeight - verticalPadding;
        if (count == 1) {
            height -= itemHeight;
        }
        return height;
    }

    private void updateAttributionVisibility(LanguageSetting language) {
        if (attributionView != null) {
            if (language != null && language.isEnabled()) {
                attributionView.setVisibility(VISIBLE);
            } else {
                attributionView.setVisibility(GONE);
            }
        }
    }

    // Moves the header and the section rows slower than the scroll and pins each row once it is reached.
    private void updateParallax() {
        // A negative scroll value from overscroll is clamped to 0.
        int scrollY = Math.max(0, getScrollY());
        int diff = lastScrollY - scrollY;
        if (diff == 0) {
            return;
        }
        int count = container.getChildCount();
        float f = -1;
        // Example with a 720 px header and 240 px rows (factor 3): the recents header sits at 0
        // when scrollY is 0 and moves up twice as fast as the scroll. Its position is capped at
        // headerHeight - itemHeight.
        if (showRecents) {
            View header = container.getChildAt(0);
            float y = headerHeight - itemHeight - (scrollY + itemHeight) * getParallaxFactor() +
                    (scrollY + itemHeight);
            header.setY(Math.min(headerHeight - getItemHeight(), y));
        }
        for (int i = 1; i < count; i++) {
            View child = container.getChildAt(i);
            // Row i rests at headerHeight + (i - 1) * itemHeight and moves by (1 - parallaxFactor)
            // times the scroll past its own offset. Example: row 1 at scrollY 120 gives 720 - 2 *
            // 120 = 480.
            float y = headerHeight + (i - 1) * itemHeight -
                    (scrollY - (i - 1) * itemHeight) * getParallaxFactor() + (scrollY - itemHeight *
                    (i - 1));
            // scrollY + diff equals lastScrollY, so a row is placed only after the previous scroll
            // position reached its offset. The min keeps it from dropping below its resting place.
            if (scrollY + diff >= (i - 1) * getItemHeight()) {
                y = Math.min(headerHeight + (i - 1) * getItemHeight(), y);
                child.setY(y);
                if (child instanceof SectionBaseView) {
                    ((SectionBaseView) child).setProgress(1 - (y - scrollY) / headerHeight);
                }
                // Only the first placed row sets f, and f stays -1 when no row was placed.
                // Example: full factor 4, row 1, scrollY 100 gives -300.
                if (f == -1) {
                    f = headerHeight + (i - 1) * itemHeight -
                            (scrollY - (i - 1) * itemHeight) * (getFullParallaxFactor() - 1) -
                            headerHeight;
                }
            }
        }
        // The listener is called without a null check here; onScrollChanged only posts this method
        // when a listener is set.
        sectionsMoveListener.setProgress(f);
        lastScrollY = scrollY;
        if (footerView != null) {
            footerView.updateVisibility();
        }
    }

    @Override
    protected void onScrollChanged(final int left, final int top, final int oldLeft, final int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (sectionsMoveListener != null) {
            // Posting runs the parallax update after the current scroll callback returns, not
            // inside it.
            post(new Runnable() {
                @Override
                public void run() {
                    updateParallax();
                }
            });
        }
    }

    // The first child is the header and the last one the footer, neither counts as a section.
    private SectionBaseView getCurrentSection() {
        int maxIndex = container.getChildCount() - 1;
        // Example: with 240 px rows, scrollY 500 gives index 2, the second section. Index 0 is the
        // header slot, and index maxIndex is the footer.
        int index = Math.max(0, getScrollY()) / getItemHeight();
        if(index > 0 && index < maxIndex){
            View child = container.getChildAt(index);
            if(child instanceof SectionBaseView){
                return (SectionBaseView) child;
            }
        }
        return null;
    }

    private float getParallaxFactor() {
        // Computed as headerHeight / itemHeight and cached. While the item height is still 0 it
        // returns 1, which keeps every row at its resting position.
        if (parallaxFactor <= 0 && getItemHeight() > 0) {
            parallaxFactor = (float) headerHeight / (float) getItemHeight();
        }
        if (parallaxFactor <= 0) {
            return 1;
        }
        return parallaxFactor;
    }

    private float getFullParallaxFactor() {
        if (fullParallaxFactor <= 0) {
            fullParallaxFactor = (float) (headerHeight + getItemHeight()) / (float) getItemHeight();
        }
        return fullParallaxFactor;
    }
}
