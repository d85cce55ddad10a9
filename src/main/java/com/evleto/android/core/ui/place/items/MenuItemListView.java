/*
 * Shows a menu entry as a two-column staggered grid inside a frame with side margins. showEntry
 * builds a new MenuItemAdapter. For a section, the description becomes the header message, the
 * section's nodes become the entries, and an availability notice is added above the grid when the
 * schedule describes one. Picasso requests tagged for the list pause while the user drags.
 * onTranslationSelected passes the language to attached cards and to the adapter, so showEntry
 * must have run first. getEntryBounds scrolls until a given item's card is laid out and returns
 * its animation rectangle.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.payment.session.SectionList;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MenuItemListView extends FrameLayout implements TranslationCallback {

    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private MenuItemAdapter adapter;

    private int margin;

    public MenuItemListView(Context context) {
        this(context, null);
    }

    public MenuItemListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuItemListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(getResources().getColor(R.color.list_bg));
        recyclerView = new RecyclerView(context);
        // Two vertical columns; MenuItemAdapter decides which rows span both.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        margin = getResources().getDimensionPixelSize(R.dimen.main_margin);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = margin;
        params.leftMargin = margin;
        // With clipping off, rows scroll through the bottom padding set by setFooterPadding
        // instead of being cut off at it.
        recyclerView.setClipToPadding(false);
        addView(recyclerView, params);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Pause image loading while the list is being dragged
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Same tag that BaseItemView puts on its loads, so every card's request pauses
                    // together.
                    Picasso.get().pauseTag("MenuItemListView");
                } else {
                    Picasso.get().resumeTag("MenuItemListView");
                }
            }
        });
    }

    @Override
    public void onTranslationSelected(LanguageSetting language) {
        // Each attached child that implements TranslationCallback rebinds itself; the adapter
        // refresh then adds or removes the footer.
        for (int index = 0; index < recyclerView.getChildCount(); index++) {
            View view = recyclerView.getChildAt(index);
            if (view instanceof TranslationCallback) ((TranslationCallback)view).onTranslationSelected(language);
        }

        adapter.setMenuState(language);
        recyclerView.scrollToPosition(0);
        // Bottom padding is kept only while there is no footer.
        setFooterPadding(language == null || !language.isEnabled());
    }

    public void showEntry(MenuNode entry, int entryInterval, MenuItemAdapter.ItemClickListener clickListener,
                          LanguageSetting menuState, StockLookup formatter) {
        // A non-section entry keeps this empty and the message null, leaving only the spacer and
        // possibly the footer.
        List<? extends MenuNode> items = new ArrayList<>();
        final boolean isSection = entry instanceof MenuSection;
        String message = null;

        if (isSection) {
            MenuSection section = (MenuSection) entry;
            message = (section).getLocalizedDescription();
            String description = ServiceHours.getInstance().describeAvailability(null, section.getSchedule());

            if (!TextUtils.isEmpty(description)) {
                // ALL_DAY availability colors the notice green; anything else colors it yellow.
                ServiceHours.Availability availability = ServiceHours.getInstance().getAvailability(null, section.getSchedule(), new ArrayList<>(), true);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView notice = new TextView(getContext());
                notice.setGravity(Gravity.CENTER);
                notice.setPadding(margin, margin, margin, margin);
                notice.setBackgroundColor(availability == ServiceHours.Availability.ALL_DAY ?
                        getResources().getColor(R.color.green_warning) : getResources().getColor(R.color.yellow_warning));
                notice.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.SANS_REGULAR));
                notice.setText(description);
                notice.setTextColor(getResources().getColor(R.color.subtitle_text));
                notice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_small));
                // Inserted at index 0, under the grid in drawing order; the grid's top margin is
                // set to the notice's measured height so the two do not overlap.
                addView(notice, 0, params);

                ((LayoutParams) recyclerView.getLayoutParams()).topMargin = DisplayUtils.measureHeight(notice);
            }

            items = SectionList.collectSections(section, true);
        }

        setFooterPadding(menuState == null || !menuState.isEnabled());

        // A new adapter on every call replaces the previous one.
        adapter = new MenuItemAdapter(items, message, entryInterval, clickListener, menuState, formatter);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns an empty rectangle when the card never turns up or does not implement ItemBindable.
     */
    public Rect getEntryBounds(MenuNode item) {
        // Each search step scrolls three header heights.
        int height = 3 * getResources().getDimensionPixelSize(R.dimen.list_header_height);
        View view = findEntryView(item);
        Rect bounds = new Rect();

        // Scroll down, then up, until the entry's view is laid out
        int count = 0;
        // At most 300 steps down and then at most 300 steps up, checking by tag after each step;
        // this reaches cards on either side of the current scroll position.
        while (view == null && count < 300) {
            recyclerView.scrollBy(0, height);
            view = findEntryView(item);
            count++;
        }

        count = 0;
        while (view == null && count < 300) {
            recyclerView.scrollBy(0, -height);
            view = findEntryView(item);
            count++;
        }

        if (view != null) {
            // Move the entry towards the middle of the screen
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            // For example, a 1920px screen and a card top of 1500 give scrollBy -540; the list
            // then scrolls 540px and the card's top lands at 960, mid-screen.
            int scrollBy = CoreUtils.getScreenHeight()/2 - rect.top;
            // A visible top of 0 adds one more three-header step to the correction.
            if (rect.top == 0) {
                scrollBy += height;
            }
            recyclerView.scrollBy(0, -scrollBy);
            // If centring pushed the card out of the laid-out rows, try the same distance the
            // other way; if that fails too, return to where centring began.
            if (findEntryView(item) == null) {
                recyclerView.scrollBy(0, scrollBy * 2);
                if (findEntryView(item) == null) {
                    recyclerView.scrollBy(0, -scrollBy);
                }
            }
        }

        // Looked up again, because the scrolling above can recycle the view found earlier.
        view = findEntryView(item);
        if (view != null && view instanceof ItemBindable) {
            bounds = ((ItemBindable) view).getAnimationTarget();
        }

        return bounds;
    }

    /**
     * Matches the tag that MenuItemAdapter sets on item cards.
     */
    private View findEntryView(MenuNode item) {
        return recyclerView.findViewWithTag("menu_item_tag" + ((MenuItem2) item).getId());
    }

    /**
     * When hide is true, reserves fc_size plus two margins at the bottom, otherwise none; fc_size
     * 56 with margin 16 gives 88px.
     */
    private void setFooterPadding(boolean hide) {
        recyclerView.setPadding(0, 0, 0, hide
                ? (getResources().getDimensionPixelSize(R.dimen.fc_size) + (margin * 2)) : 0);
    }

}
