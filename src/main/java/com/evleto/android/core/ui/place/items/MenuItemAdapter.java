/*
 * Feeds a two-column staggered grid with a section's entries plus extra rows. Position 0 is always
 * a blank spacer. Position 1 is a message header when the message is non-empty, and the last
 * position is an attribution footer when the language setting is enabled. getItemViewType maps
 * each position to one of six row kinds, createItemViewHolder builds the matching view and span,
 * and toListIndex turns positions back into entry indexes. Item and featured cards get a click
 * that reads the card's animation rectangle and reports it, with the item id, to the
 * ItemClickListener.
 */
package com.evleto.android.core.ui.place.items;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.evleto.android.core.R;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ui.language.GoogleAttributionView;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ItemViewHolder> {

    private List<? extends MenuNode> entries;
    /**
     * Passed unchanged to onItemOpen as its entryInterval argument.
     */
    private int transitionDuration;
    private ItemClickListener clickListener;
    private String message;
    /**
     * Its enabled flag decides whether the footer row exists; setMenuState replaces it.
     */
    private LanguageSetting menuState;

    private StockLookup formatter;

    private float aspectRatio = -1;

    /**
     * @param entries List of MenuNodes to display as menu items
     * @param message String shown as a header row; no header when empty
     * @param transitionDuration int, passed on to the click listener
     * @param clickListener Interface to listen for item clicks
     * @param menuState LanguageSetting, menu translation selection / state
     */
    public MenuItemAdapter(List<? extends MenuNode> entries, String message, int transitionDuration,
                           ItemClickListener clickListener, LanguageSetting menuState, StockLookup formatter) {
        this.entries = entries;
        this.transitionDuration = transitionDuration;
        this.clickListener = clickListener;
        this.menuState = menuState;
        this.message = message;
        this.formatter = formatter;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Only plain item cards share a row with another card; every other row spans both columns.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 0 and 1 are the ITEM and FEATURED constants declared below.
        if (viewType == 0) {
            lp.setFullSpan(false);
            view = new BaseItemView(parent.getContext());
        } else if (viewType == 1) {
            lp.setFullSpan(true);
            view = new FeaturedItemView(parent.getContext());
        } else if (viewType == SECTION) {
            lp.setFullSpan(true);
            view = new SectionHeaderView(parent.getContext());
        } else if (viewType == FOOTER) {
            lp.setFullSpan(true);
            view = new GoogleAttributionView(parent.getContext(), GoogleAttributionView.AttributionStyle.MENU_ITEM_LIST, 0);
        } else if (viewType == MESSAGE) {
            lp.setFullSpan(true);
            view = new SectionMessageView(parent.getContext());
        } else {
            // Reached for BLANK, the only other type that getItemViewType returns.
            lp.setFullSpan(true);
            // Full-width blank spacer
            view = new View(parent.getContext());
            int size = parent.getContext().getResources().getDimensionPixelOffset(R.dimen.big_margin);
            view.setMinimumHeight(size);
        }

        view.setLayoutParams(lp);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // 0 is the blank spacer, the footer needs no binding
        if (position > 0 && (!hasFooter() || position < getItemCount() - 1)) {
            // With a header, position 1 is the message row, bound with a null entry because the
            // holder reads the adapter's message. For example, with a header and 3 entries,
            // positions 2 to 4 map to entries 0 to 2.
            if (position <= 1 && hasHeader()) {
                holder.bind(null, getItemViewType(position), formatter);
            } else {
                holder.bind(entries.get(toListIndex(position)), getItemViewType(position), formatter);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The spacer, header and footer are checked first, so their positions never index into
        // entries.
        if (position == 0) {
            return BLANK;
        } else if (hasHeader() && position == 1) {
            return MESSAGE;
        } else if (hasFooter() && position == getItemCount() - 1) {
            return FOOTER;
        }

        // Any node that is not a MenuItem2 becomes a section header; featured items get the
        // full-width card.
        MenuNode menuNode = entries.get(toListIndex(position));
        if (menuNode instanceof MenuItem2) {
            if (((MenuItem2) menuNode).isFeatured()){
                return FEATURED;
            }
            return ITEM;
        }

        return SECTION;
    }

    private static final int ITEM = 0;
    private static final int FEATURED = 1;
    private static final int SECTION = 2;
    private static final int BLANK = 3;
    private static final int FOOTER = 4;
    private static final int MESSAGE = 5;

    /**
     * For example, 5 entries with a header and an enabled language give 5 + 1 + 1 + 1 = 8 rows.
     */
    @Override
    public int getItemCount() {
        // header, footer and blank spacer are not included in entries list
        return entries.size() + 1 + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
    }

    /**
     * A language change can add or remove the footer row, so the whole data set is refreshed.
     */
    public void setMenuState(LanguageSetting menuState) {
        this.menuState = menuState;
        notifyDataSetChanged();
    }

    /**
     * Subtracts the spacer and, when present, the header; position 2 with a header gives index 0.
     */
    private int toListIndex(int position) {
        return position - 1/* blank spacer */ - (hasHeader() ? 1 : 0);
    }

    /**
     * Cards that implement ItemBindable supply their own target rectangle; other views use their
     * globally visible rectangle.
     */
    private void openItem(final Context context, final MenuItem2 item, final View view) {
        Rect rect = new Rect();

        if (view instanceof ItemBindable) {
            rect = ((ItemBindable)view).getAnimationTarget();
        } else {
            view.getGlobalVisibleRect(rect);
        }

        clickListener.onItemOpen(view, rect, transitionDuration, item.getId());
    }

    /**
     * A null or disabled language setting means no footer row.
     */
    private boolean hasFooter() {
        return menuState != null && menuState.isEnabled();
    }

    /**
     * A null or empty message means no header row.
     */
    private boolean hasHeader() {
        return !TextUtils.isEmpty(message);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private View view;

        public ItemViewHolder(View view) {
            super(view);
            this.view = view;
        }

        /**
         * resource is the row's view type; spacer and footer rows never reach here, because
         * onBindViewHolder skips them.
         */
        public void bind(final MenuNode entry, int resource, StockLookup formatter) {
            if (resource == ITEM || resource == FEATURED) {
                ItemBindable item = (ItemBindable)view;
                item.bind((MenuItem2) entry, formatter);
                // This tag is how MenuItemListView.findEntryView finds the card for an item id.
                view.setTag("menu_item_tag" + ((MenuItem2) entry).getId());

                // The click opens the entry captured when this holder was bound.
                view.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        openItem(v.getContext(), ((MenuItem2) entry), view);
                    }
                });
            } else if (resource == SECTION) {
                ((SectionHeaderView)view).setEntry(entry);
            } else if (resource == MESSAGE) {
                ((SectionMessageView)view).setMessage(message);
            }
        }

    }

    /**
     * Receives the tapped card, its start rectangle, the adapter's transition duration and the
     * item id.
     */
    public interface ItemClickListener {
        void onItemOpen(View view, Rect target, int entryInterval, String itemId);
    }

}
