/*
 * Shows the menu sections as swipeable pages under a title strip, with each page listing one
 * section's items through SectionPagerAdapter. The constructor inflates the layout, styles the
 * strip, builds the adapter and opens the given section without animation. Section swipes are
 * reported to analytics by SectionChangeListener. As the item pager's select listener, it moves to
 * the section that holds the new selection and can locate an entry's bounds on that section's
 * page. Language changes are passed to the adapter, to each attached page and to the title strip.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.session.SectionList;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;

public class SectionPager extends LinearLayout implements TranslationCallback, MenuItemPagerController.ItemSelectListener {
    private ViewPager viewPager;
    private TitlePageIndicator titleIndicator;
    private SectionPagerAdapter adapter;
    private List<? extends MenuNode> sections;
    private int columnWidth;
    private int footerHeight;
    private int sideMargin;

    public SectionPager(Context context, List<? extends MenuNode> sections, int selected,
                        MenuItemAdapter.ItemClickListener itemClickListener, LanguageSetting language, StockLookup menu) {
        super(context);
        // Must run first: every later step uses the pager and indicator found here.
        initViews();
        this.sections = sections;
        sideMargin = getResources().getDimensionPixelSize(R.dimen.big_margin);
        footerHeight = getResources().getDimensionPixelSize(R.dimen.footer_height);
        columnWidth = DisplayUtils.getColumnWidth(getContext());

        titleIndicator.setBackgroundColor(getResources().getColor(R.color.white));
        titleIndicator.setFooterColor(getResources().getColor(R.color.main_color));
        titleIndicator.setTextColor(getResources().getColor(R.color.text_black));
        titleIndicator.setSelectedColor(getResources().getColor(R.color.main_color));
        titleIndicator.setTitlePadding(getResources().getDimension(R.dimen.pager_title_pad));
        titleIndicator.setTextSize(getResources().getDimension(R.dimen.text_size_medium));
        titleIndicator.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));
        int background = getResources().getColor(R.color.list_bg);

        // Every page lays out its items with the column count that DisplayUtils gives for this
        // context.
        adapter = new SectionPagerAdapter(sections, DisplayUtils.getColumnCount(getContext()),
                itemClickListener, language, menu);

        viewPager.setAdapter(adapter);
        // The indicator is attached after the adapter is set, because it reads page titles and the
        // count from the pager's adapter.
        titleIndicator.setViewPager(viewPager);
        // Passing false jumps straight to the selected section with no scroll animation.
        viewPager.setCurrentItem(selected, false);
        viewPager.setPageMargin((int) getResources().getDimension(R.dimen.main_margin));
        // The gap between pages is painted as a plain rectangle in the list background colour.
        PaintDrawable d = new PaintDrawable(background);
        d.setShape(new RectShape());
        viewPager.setPageMarginDrawable(d);
        // Registered on the indicator, which takes the pager's page changes and forwards them, so
        // section analytics fire on each swipe.
        titleIndicator.setOnPageChangeListener(new SectionChangeListener(sections));
    }

    public void setMenu(StockLookup menu) {
        adapter.setMenu(menu);
    }

    @Override
    public void onItemSelected(MenuItem2 item) {
        SectionList l = getSandBox().getRestaurant().getCache();
        int index = l.selectedIndex();
        if (index != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(index, false);
        }
    }

    /**
     * Finds the page of the selected section by the tag that SectionPagerAdapter.createSectionItem
     * sets, then asks that list for the entry's bounds. Only pages attached to the pager can be
     * found this way.
     */
    public Rect findRectForSection(MenuNode entry) {
        SectionList l = getSandBox().getRestaurant().getCache();
        int index = l.selectedIndex();
        MenuItemListView listView = (MenuItemListView) viewPager.findViewWithTag
                ("section_item_tag" + index);

        return listView.getEntryBounds(entry);
    }

    @Override
    public void onTranslationSelected(LanguageSetting setting) {
        // setLanguage notifies the adapter, and because getItemPosition returns POSITION_NONE,
        // pages built later get the new language; pages already attached are updated directly by
        // the loop below.
        adapter.setLanguage(setting);
        // update the titles
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            if (child instanceof TranslationCallback) {
                TranslationCallback callback = (TranslationCallback) child;
                callback.onTranslationSelected(setting);
            }
        }
        // Refreshes the strip so that titles come from getPageTitle again in the new language.
        titleIndicator.notifyDataSetChanged();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.section_pager, this);
        viewPager = (ViewPager) findViewById(R.id.sp_pager);
        titleIndicator = (TitlePageIndicator) findViewById(R.id.sp_indicator);
    }

    private CheckoutScreen getSandBox() {
        return CoreManager.getInstance().getSession();
    }

    /**
     * Static, so it keeps no reference to the view; it shares the sections list the adapter pages
     * over.
     */
    private static class SectionChangeListener implements ViewPager.OnPageChangeListener {
        private final List<? extends MenuNode> sections;

        public SectionChangeListener(List<? extends MenuNode> sections) {
            this.sections = sections;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            Analytics.getInstance().track(AnalyticsEvent.VIEW_MENU_CATEGORY, EventCategory
                    .ITEM_CATEGORY, sections.get(position));
            Crashlytics.setString(AnalyticsEvent.VIEW_MENU_CATEGORY.
                    toString(), sections.get(position) != null ?
                    sections.get(position).getName() : "");
        }
    }


}
