/*
 * Supplies one MenuItemListView page per section to a ViewPager. Each page is built on demand from
 * the section node together with the column count, item click listener, language and menu
 * currently held. Changing the language or the menu notifies the pager; because getItemPosition
 * always returns POSITION_NONE, the pager drops and rebuilds its pages so they pick up the new
 * values. Each page is tagged with its position so SectionPager can find it.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.StockLookup;

import java.util.List;

public class SectionPagerAdapter extends PagerAdapter {
    private List<? extends MenuNode> sections;
    private MenuItemAdapter.ItemClickListener itemListener;
    private int columnCount;
    private StockLookup menu;
    private LanguageSetting language;

    public SectionPagerAdapter(List<? extends MenuNode> sections, int columnCount,
                               MenuItemAdapter.ItemClickListener itemListener,
                               LanguageSetting language, StockLookup menu) {
        this.sections = sections;
        this.itemListener = itemListener;
        this.columnCount = columnCount;
        this.language = language;
        this.menu = menu;
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = createSectionItem(container.getContext(), position);
        // Each page fills the whole container.
        container.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view, since instantiateItem returned the view itself as the key.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // A page matches its key only when they are the same view object.
        return view == o;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MenuNode entry = sections.get(position);
        // Only MenuSection entries get a title; any other node shows an empty title in the strip.
        return entry instanceof MenuSection ? entry.getName() : "";
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as changed makes notifyDataSetChanged recreate all pages instead of
        // keeping stale ones.
        return POSITION_NONE;
    }

    public void setLanguage(LanguageSetting language) {
        this.language = language;
        notifyDataSetChanged();
    }

    public void setMenu(StockLookup menu) {
        this.menu = menu;
        notifyDataSetChanged();
    }

    private View createSectionItem(Context context, int position) {
        MenuNode node = sections.get(position);
        MenuItemListView listView = new MenuItemListView(context);
        listView.showEntry(node, columnCount, itemListener, language, menu);
        // The tag format "section_item_tag" plus the position is what
        // SectionPager.findRectForSection looks up, so both must stay the same.
        listView.setTag("section_item_tag" + position);
        return listView;
    }
}
