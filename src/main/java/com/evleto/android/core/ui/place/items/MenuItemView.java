/*
 * Shows a menu item's configuration as a vertical pager of option pages and keeps an editable
 * draft order line in step with what the user picks. loadItem builds the page list from the item's
 * refs: a header page (merged with the first ref when it fits), one page per ref whose item type
 * is not NA, and a summary page. ItemPagerAdapter feeds that list to the pager. Page views report
 * picks through onMenuOptionSetSelected, which updates draftItem, selectedOptions and the size
 * index, notifies the summary and may advance. Moving forward, by swipe or through isSelectable,
 * calls refreshOptions, which rebuilds the later pages from the current selections; past the last
 * page the draft goes to the OptionComparator.
 */
package com.evleto.android.core.ui.place.items;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.LanguageSetting;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.ModifierGroup.OptionType;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.StockInfo;
import com.evleto.android.core.model.StockLookup;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ui.language.TranslationCallback;
import com.evleto.android.core.ui.menuoptions.CallToBuyView;
import com.evleto.android.core.ui.menuoptions.MenuEntryView;
import com.evleto.android.core.ui.menuoptions.MenuOptionSetSelectionListener;
import com.evleto.android.core.ui.menuoptions.OptionsSelectionListener;
import com.evleto.android.core.ui.menuoptions.PriceChangeListener;
import com.evleto.android.core.ui.options.BaseScrollerProvider;
import com.evleto.android.core.ui.options.HeightListener;
import com.evleto.android.core.ui.options.MenuScrollerProvider;
import com.evleto.android.core.ui.options.OptionsScrollerProvider;
import com.evleto.android.core.ui.options.OptionsSummaryHolder;
import com.evleto.android.core.ui.options.OptionsSummaryView;
import com.evleto.android.core.ui.options.SelectionCheck;
import com.evleto.android.core.ui.options.SummaryProvider;
import com.evleto.android.core.ui.widgets.Dismissible;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.scrollers.ConstraintsVerticalViewPager;
import com.evleto.android.core.ui.widgets.scrollers.OptionComparator;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.Sizeable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the selection listener, selection check, height listener, translation callback and
 * dismiss handler for its own pages. setCallbacks must run before submit, showOption or any
 * animation path, since those dereference listener, transitions and optionNavigator without null
 * checks.
 */
public class MenuItemView extends FrameLayout implements MenuOptionSetSelectionListener, SelectionCheck, HeightListener, TranslationCallback, Dismissible, Sizeable {

    /**
     * Holds one page per entry of optionViews; the page-change listener and
     * goToNextOption/goToPreviousOption move its current item and currentIndex together.
     */
    private ConstraintsVerticalViewPager optionPager;

    private Currency cart;
    private OptionComparator optionNavigator;

    /**
     * Pages in pager order, built by loadItem and trimmed and refilled after currentIndex by
     * refreshOptions.
     */
    private List<SummaryProvider> optionViews;
    /**
     * Index of the shown page: -1 after resetOptions and 0 once loadItem finishes.
     */
    private int currentIndex = -1;

    private StockLookup rules;

    private List<PriceChangeListener> priceListeners = new ArrayList<>();
    private List<OptionsSelectionListener> selectionListeners = new ArrayList<>();

    /**
     * Current selection per option set, keyed by ItemRef id, in insertion order; the same map is
     * passed to each page provider and to the summary holder.
     */
    private Map<String, Selection> selectedOptions = new LinkedHashMap<>();

    private OptionsSummaryView pendingItem = null;

    /**
     * Despite its name, holds the choice index returned by indexOfChoice for the chosen size, not
     * an amount; 0 when no size is chosen.
     */
    private int selectedSizePrice = 0;

    private ItemListController listener;
    private ItemPagerAdapter pagerAdapter;

    /**
     * Last summed price for each UP_SALE ref, keyed by ref id; refreshOptions compares against it
     * to detect that an upsale's price moved.
     */
    private Map<String, Double> prices;
    private TransitionPanel transitions;

    private MenuItem2 menuItem;

    /**
     * Line passed to loadItem; replaced by draftItem when the user moves past the last page.
     */
    private OrderLine cartItem;

    /**
     * Working line built from cartItem that receives every selection and count; a non-null
     * quantity on it marks the item as already in the cart.
     */
    private OrderLine draftItem;

    /**
     * Set before programmatic pager moves so onPageSelected skips the one callback they cause and
     * then clears the flag.
     */
    private boolean ignorePageChange = false;
    /**
     * True when loadItem reached at least one ref after the header, which is also exactly when a
     * summary page is appended.
     */
    private boolean hasSummary;
    private int animDuration;

    /**
     * True when there are at least two pages and the current one is not the first.
     */
    public boolean canGoBack() {
        return this.optionViews != null && this.optionViews.size() > 1 && this.currentIndex > 0;
    }

    /**
     * Adapts optionViews to the pager; each page's view carries a (position, provider) tag that
     * getItemPosition reads later.
     */
    private static class ItemPagerAdapter extends PagerAdapter {
        private List<SummaryProvider> items;

        private ItemPagerAdapter(List<SummaryProvider> items) {
            this.items = items;
        }

        /**
         * Swaps the list and notifies the pager, which then asks getItemPosition about each live
         * page.
         */
        public void setItems(List<SummaryProvider> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SummaryProvider holder = this.items.get(position);
            // Tagging with the position and provider lets getItemPosition compare a page's old
            // slot with the current list.
            View view = (View) holder.createSummaryView(container.getContext());

            view.setTag(new Pair<>(position, holder));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Keeps a page in place when the first provider in the list whose view has the same option
         * set id sits at the page's old position, restoring the old provider there. Otherwise it
         * returns POSITION_NONE so the pager destroys the view and creates a new one. Example: a
         * page tagged at position 2 with id "sauce" stays only if index 2 is the first match for
         * "sauce".
         */
        @Override
        public int getItemPosition(Object object) {
            View view = (View) object;
            Pair<Integer, SummaryProvider> data = (Pair<Integer, SummaryProvider>) (view.getTag());

            final int position = data.first;
            final SummaryProvider oldItem = data.second;

            final View newView = (View) object;
            // The page object is also cast to OptionScrollable to read its id, so each page view
            // must implement it.
            final String id = ((OptionScrollable) object).getOptionSetId();
            final Context context = newView.getContext();

            int newPosition = -1;
            for (int i = 0; i < this.items.size(); i++) {
                // The search stops at the first item without a created view
                if (this.items.get(i).getSummaryView() == null) {
                    break;
                }
                OptionScrollable oldView = this.items.get(i).createSummaryView(context);

                // Ids match when they are equal, or when both are null.
                if (id != null && id.equals(oldView.getOptionSetId()) || id == null && oldView.getOptionSetId() == null) {
                    newPosition = i;
                    break;
                }
            }

            if (position == newPosition) {
                this.items.set(newPosition, oldItem);
            }

            if (position != newPosition) {
                return POSITION_NONE;
            } else {
                return POSITION_UNCHANGED;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Snapshot of the pager position and the draft line, passed to the controller's
     * createAnimation and read by showOption to size the current page.
     */
    public static class ViewState {
        public OrderLine item;
        public boolean changed;
        public OptionScrollable option;
        public boolean isLast;
        public boolean complete;
        public boolean isFirst;
        public boolean isUserAction;
        public boolean inCart;
        /**
         * Filled from menuItem.isCallToBuy() by buildState.
         */
        public boolean requiresSize;
        /**
         * True when the stock lookup resolves the item's status to NONE.
         */
        public boolean isFree;
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.menu_item_view, this);
        setupViews();
    }

    public MenuItemView(Context context) {
        this(context, null);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the platform medium animation time that every animator set here uses, and wires the
     * pager's touch and page-change handling.
     */
    private void setupViews() {
        animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        optionPager = ((ConstraintsVerticalViewPager)findViewById(R.id.option_set_container));
        // Lets the pager take a swipe unless the current page is not the last and is a CHOOSE_ONE
        // or SIZE page without scroll enabled; in that case the page's own isScrollAllowed
        // decides, and the pager intercepts only when it answers no.
        optionPager.setConstraint(new ConstraintsVerticalViewPager.TouchConstraint() {
            @Override
            public boolean shouldIntercept(int shift, MotionEvent event) {
                if (currentIndex < optionViews.size() - 1) {
                    OptionScrollable view = optionViews.get(currentIndex).createSummaryView(getContext());
                    if ((view.getOptionViewableType() == OptionType.CHOOSE_ONE || view.getOptionViewableType() == OptionType.SIZE) && !view.isScrollEnabled()) {
                        return !view.isScrollAllowed(event);
                    }
                }

                return true;
            }
        });
        optionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (!ignorePageChange) {
                    refreshOptions();

                    if (position > currentIndex) {
                        currentIndex++;
                        showOption(true);
                    } else if (position < currentIndex) {
                        currentIndex--;
                        showOption(true);
                    }
                } else {
                    ignorePageChange = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // prices is not touched by resetOptions, so a reloaded item keeps entries for the ref ids
        // it shares.
        prices = new HashMap<>();
    }

    @Override
    public void onTranslationSelected(LanguageSetting to) {
        for (SummaryProvider holder : optionViews) {
            if (holder.getSummaryView() instanceof TranslationCallback) {
                ((TranslationCallback) holder.getSummaryView()).onTranslationSelected(to);
            }
        }
    }

    /**
     * Only stores the references; nothing is notified here.
     */
    public void setCallbacks(Currency cart, ItemListController listener, TransitionPanel panel, OptionComparator navigator) {
        this.cart = cart;
        this.listener = listener;
        this.transitions = panel;
        this.optionNavigator = navigator;
    }

    /**
     * Rebuilds every page for orderItem from a clean state. It clears old pages and selections,
     * builds draftItem from selectedItem, then walks the item's refs, recording each existing
     * selection in selectedOptions. It ends on page 0 with the adapter refreshed.
     */
    public void loadItem(StockLookup availability, final MenuItem2 orderItem, OrderLine selectedItem, boolean animate, Rect startingPoint, int itemWidth) {
        resetOptions();

        rules = availability;

        this.menuItem = orderItem;
        this.cartItem = selectedItem;

        this.draftItem = new OrderLine(cartItem);

        final List<ItemRef> refs = this.menuItem.getItemRefs();
        int start = 0;

        this.optionViews = new ArrayList<>();
        selectedSizePrice = 0;

        // The header provider is always built, because fitsOnScreen binds and measures its view to
        // decide whether the first ref can share the header page.
        BaseScrollerProvider headerHolder = new BaseScrollerProvider(orderItem, availability);
        MenuEntryView itemView = (MenuEntryView) headerHolder.createSummaryView(getContext());

        // fitsOnScreen is false for an item with no refs, so refs.get(0) below is reached only
        // when at least one ref exists. When it fits, the header page also shows ref 0 and the
        // loop starts at ref 1.
        if (fitsOnScreen(itemView)) {
            ItemRef header = refs.get(0);
            if (!isInCart()) {
                // Initialize the selection by option
                draftItem.addSelectionFor(header);
            }

            Map<ItemRef, Selection> selectionMap = draftItem.getSelections();
            Selection header_cell = null;

            if (selectionMap != null) {
                header_cell = selectionMap.get(header);
                if (header_cell != null) {
                    selectedOptions.put(header_cell.getRef().getId(), header_cell);
                    // A size already chosen on the draft sets the size index that later option
                    // pages receive.
                    if (header.getStatus() == OptionType.SIZE && header_cell.hasSelections()) {
                        selectedSizePrice = header_cell.indexOfChoice(header_cell.getSelections().get(0));
                    }
                }
            }

            MenuScrollerProvider builder = new MenuScrollerProvider(availability, orderItem, header, header_cell, this, selectedOptions);

            optionViews.add(builder);
            start = 1;
        } else {
            optionViews.add(headerHolder);
        }

        hasSummary = false;

        // Each remaining ref records its selection, updates the size index if it is a SIZE ref
        // with a choice, and gets a page unless its item is missing or typed NA; refs without a
        // page still set hasSummary.
        for (int i = start; i < refs.size(); i++) {
            ItemRef ref = refs.get(i);
            if (!isInCart()) {
                // Initialize the selection by option
                draftItem.addSelectionFor(ref);
            }
            Map<ItemRef, Selection> selectionMap = draftItem.getSelections();
            Selection cell = null;

            if (selectionMap != null) {
                cell = selectionMap.get(ref);
                if (cell != null) {
                    selectedOptions.put(cell.getRef().getId(), cell);
                }
            }

            if (ref.getItem() != null) {
                if (ref.getStatus() == OptionType.SIZE && cell != null && cell.hasSelections()) {
                    selectedSizePrice = cell.indexOfChoice(cell.getSelections().get(0));
                }

                if (ref.getItem().getType() != OptionType.NA) {
                    // A SIZE page itself gets index 0, and other pages get the size index known so
                    // far. Example: for later refs A, a SIZE ref whose saved choice has index 2,
                    // then B, A's page gets 0, the SIZE page 0 and B's page 2.
                    SummaryProvider holder = createOptionView(ref, cell, ref.getStatus() == OptionType.SIZE ? 0 : selectedSizePrice);
                    optionViews.add(holder);
                }
            }

            hasSummary = true;
        }

        if (hasSummary) {
            optionViews.add(createSummary());
        }

        // updatePager creates the adapter on first use and otherwise swaps in the new list.
        currentIndex = 0;
        updatePager();
    }

    /**
     * Hands the draft to the controller, passing !changed, which is true when there is no summary
     * page. It then registers this view for change callbacks and lays out the current page as a
     * user action.
     */
    public void submit() {
        final ViewState viewState = buildState(true);
        listener.setChangeListener(this);
        listener.setSelection(viewState.item, !viewState.changed);
        showOption(true);
    }

    @Override
    public void onPageScrolled2(int position, float positionOffset) {
        if (currentIndex == 0) {
            OptionScrollable option = optionViews.get(0).createSummaryView(getContext());
            if (option instanceof Sizeable) {
                ((Sizeable) option).onPageScrolled2(position, positionOffset);
            }
        }
    }

    /**
     * Plays the header's expand transition only when page 0 is the header alone
     * (BaseScrollerProvider); with a merged header page nothing runs. showOption(false) also sizes
     * the current page and supplies the controller's animation to play alongside.
     */
    public void animateIn(final Rect startingPoint, final int itemWidth) {
        if (currentIndex == 0 && optionViews.get(0) instanceof BaseScrollerProvider) {
            MenuEntryView itemView = (MenuEntryView) optionViews.get(0).createSummaryView(getContext());
            runTransition(itemView, startingPoint, itemWidth, showOption(false), transitions.getEnterAnimation(), true, null);
        }
    }

    /**
     * Reads completeness and first/last status from the current page, so currentIndex must point
     * at an existing page.
     */
    public ViewState buildState(boolean isUserAction) {
        ViewState state = new ViewState();
        state.item = draftItem;
        // changed mirrors hasSummary; it does not compare the draft with cartItem.
        state.changed = hasSummary;
        OptionScrollable holder = optionViews.get(currentIndex).createSummaryView(getContext());
        boolean complete = isOptionComplete(holder);
        boolean isLast = isLastOption();
        boolean isFirst = currentIndex == 0;
        state.option = holder;
        state.isLast = isLast;
        state.complete = complete;
        state.isFirst = isFirst;
        state.isUserAction = isUserAction;
        state.inCart = isInCart();
        state.requiresSize = menuItem.isCallToBuy();
        state.isFree = rules != null && rules.resolveStatus(menuItem, null, null) == StockInfo.Status.NONE;
        return state;
    }

    /**
     * Without a header-only first page, the callback runs at once with no animation; otherwise it
     * is given to the header's collapse animator.
     */
    public void animateOut(Rect startingPoint, int itemWidth, Runnable callback) {
        if (currentIndex == 0 && optionViews.get(0) instanceof BaseScrollerProvider) {
            MenuEntryView itemView = (MenuEntryView) optionViews.get(0).createSummaryView(getContext());
            runTransition(itemView, startingPoint, itemWidth, listener.createTransition(false, isLastOption(), false, null), transitions.getExitAnimation(), false, callback);
        } else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Plays the given set together with a resize of the header view when a header-only page 0 is
     * shown, all over animDuration. The header goes to the screen width minus the span count, e.g.
     * 1080 − 160 = 920, and once that ends its content scrolls by the same span count. Nothing
     * starts when neither animation exists.
     */
    private void playAnimations(AnimatorSet animation) {
        AnimatorSet set = new AnimatorSet();
        List<Animator> animations = new ArrayList<>();

        AnimatorSet resizeAnimation = null;
        if (currentIndex == 0 && optionViews.get(0) instanceof BaseScrollerProvider) {
            MenuEntryView itemView = (MenuEntryView) optionViews.get(0).createSummaryView(getContext());
            resizeAnimation = itemView.createResizeAnimator(DisplayUtils.getScreenWidth(getContext()) - listener.getSpanCount(isLastOption()));
        }

        if (animation != null) {
            animations.add(animation);
        }

        if (resizeAnimation != null) {
            animations.add(resizeAnimation);

            resizeAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    MenuEntryView itemView = (MenuEntryView) optionViews.get(0).createSummaryView(getContext());
                    itemView.scrollContent(listener.getSpanCount(isLastOption()));
                }
            });
        }

        if (!animations.isEmpty()) {
            set.playTogether(animations.toArray(new Animator[animations.size()]));
            set.setDuration(animDuration).start();
        }
    }

    /**
     * Combines the header's expand or collapse with the two given sets and starts them together.
     * When the header counts as complete, the target width leaves room for the span count: 1080 px
     * wide with a span of 120 gives 960. Null sets are left out, and an empty list starts nothing.
     */
    private void runTransition(final MenuEntryView itemView, Rect startingPoint, int itemWidth, AnimatorSet nextAnimation, AnimatorSet previousAnimation, boolean isOpen, final Runnable callback) {
        AnimatorSet set = new AnimatorSet();
        AnimatorSet transition;

        final int buttonHeight = listener.getSpanCount(isLastOption());
        int screenWidth = DisplayUtils.getScreenWidth(getContext());

        if (isOptionComplete((OptionScrollable) itemView)) {
            screenWidth -= buttonHeight;
        }

        if (isOpen) {
            transition = itemView.createExpandAnimator(startingPoint, screenWidth, itemWidth);
        } else {
            transition = itemView.createCollapseAnimator(startingPoint, screenWidth, callback);
        }

        List<Animator> animations = new ArrayList<>();

        if (nextAnimation != null) {
            animations.add(nextAnimation);
        }

        if (previousAnimation != null) {
            animations.add(previousAnimation);
        }

        if (transition != null) {
            animations.add(transition);
        }

        if (!animations.isEmpty()) {
            set.playTogether(animations.toArray(new Animator[animations.size()]));
            set.setDuration(animDuration).start();
        }
    }

    /**
     * Binds the header view to measure it, then decides by the first ref's type. SIZE always fits
     * and CHOOSE_MANY never does. Any other type fits when the content height is at most 60% of
     * the screen width, e.g. 600 px against 0.6 × 1080 = 648. No refs means it does not fit.
     */
    private boolean fitsOnScreen(MenuEntryView itemView) {
        boolean result = false;
        final List<ItemRef> refs = this.menuItem.getItemRefs();

        itemView.bind(this.menuItem, rules);
        int height = itemView.getContentHeight();

        if (!refs.isEmpty()) {
            if (refs.get(0).getStatus() == OptionType.SIZE) {
                result = true;
            } else if (refs.get(0).getStatus() != OptionType.CHOOSE_MANY) {
                result = height <= DisplayUtils.getScreenWidth(getContext()) * 0.6;
            }
        }

        return result;
    }

    public View getContainer() {
        return optionPager;
    }

    @Override
    public boolean isSelectable() {
        final MenuItem2 menuItem = this.cartItem.getMenuItem();
        boolean canFireEvent = true;

        if (rules != null && rules.resolveStatus(menuItem, null, null) == StockInfo.Status.NONE) {
            canFireEvent = true;
        } else if (CoreManager.getInstance().getSession().getActiveOrder() != null && CoreManager.getInstance().getSession().getActiveOrder().getPrimarySeat().isReadyToCheckout()) {
            final ConfirmDialog cancelPaymentDialog = new ConfirmDialog(getContext(), R.string.cart_cancelPayment_title, R.string.cart_cancelPaymentDialogMessage, R.string.misc_no, R.string.misc_yes);

            cancelPaymentDialog.setListeners(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelPaymentDialog.showLoading();
                    // The dialog's loading state is cleared before the result is checked, in both
                    // outcomes; a failure shows the task's error message instead of advancing.
                    CoreManager.getInstance().getSession().getOrderService().cancelPayment().continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            cancelPaymentDialog.hideLoading(null);
                            if (task.isFaulted()) {
                                Toast.makeText(getContext(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                goToNextOption();
                            }
                            return null;
                        }
                    });
                }
            }, new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            cancelPaymentDialog.show();
        } else if (menuItem.isCallToBuy()) {
            new CallToBuyView(getContext(), CoreManager.getInstance().getSession().getCurrentPlace().getSelectedProduct().getGroups(), menuItem).show();
        } else {
            this.goToNextOption();

            canFireEvent = false;
        }

        return canFireEvent;
    }

    /**
     * Moves back one page programmatically, so the pager's own callback is skipped and the index
     * and layout are updated here. On page 0 it asks the navigator to restart instead.
     */
    public void goToPreviousOption() {
        ignorePageChange = true;

        if (this.currentIndex > 0) {
            optionPager.setCurrentItem(this.currentIndex - 1, true);
            this.currentIndex--;
            showOption(true);
        } else {
            optionNavigator.shouldRestartApp();
        }
    }

    public boolean isInCart() {
        return draftItem.getQuantity() != null;
    }

    /**
     * Rebuilds the later pages first, so the page it moves to reflects the current selections. On
     * the last page the navigator compares the draft with the line passed in, and the draft then
     * becomes cartItem, so the next comparison starts from it.
     */
    private void goToNextOption() {
        refreshOptions();

        if (this.currentIndex < this.optionViews.size() - 1) {
            ignorePageChange = true;
            optionPager.setCurrentItem(this.currentIndex + 1, true);
            this.currentIndex++;
            showOption(true);
        } else {
            optionNavigator.compareOptions(draftItem, cartItem);
            cartItem = draftItem;
        }
    }

    /**
     * Runs only when the current page belongs to a ref that has refs after it. A page with a null
     * id makes nextOptionIndex return refs.size() and skips the rebuild. Otherwise every page
     * after currentIndex is dropped, and pages are made again for the refs that follow, by the
     * rules of loadItem plus each item's matchesRules check against selectedOptions.
     */
    private void refreshOptions() {
        int nextIndex;
        final List<ItemRef> refs = this.menuItem.getItemRefs();

        if ((nextIndex = this.nextOptionIndex()) < refs.size()) {
            int currentSize = optionViews.size();

            // Removes at currentIndex + 1 once per later page, so the list shrinks to currentIndex
            // + 1 entries; e.g. with 5 pages and currentIndex 1, three removals leave 2.
            for (int i = this.currentIndex + 1; i < currentSize; i++) {
                this.optionViews.remove(this.currentIndex + 1);
            }

            for (int i = nextIndex; i < refs.size(); i++) {
                ItemRef ref = refs.get(i);
                Selection cell = null;

                if (!isInCart()) {
                    // Initialize the selection by option
                    draftItem.addSelectionFor(ref);
                }

                Map<ItemRef, Selection> selectionMap = draftItem.getSelections();

                if (selectionMap != null) {
                    cell = selectionMap.get(ref);
                }

                if (ref.getItem() == null) {
                    continue;
                }

                // A ref whose rules no longer match the selections loses its selection and gets no
                // page.
                if (ref.getItem().matchesRules(selectedOptions)) {
                    if (ref.getItem().getType() == OptionType.UP_SALE) {
                        double newPrice = ref.getItem().sumChoicePrices(selectedOptions, selectedSizePrice);
                        boolean isUpsaleMatched = ref.getItem().isUpSaleMatched(selectedOptions, selectedSizePrice);

                        // An unmatched upsale whose summed price differs from the one last
                        // recorded loses its selection, e.g. a recorded 2.5 against a new sum of
                        // 3.0, yet it still gets a page below. Refs with no recorded price are
                        // left alone.
                        if (!isUpsaleMatched && prices.containsKey(ref.getId())) {
                            if (newPrice != prices.get(ref.getId())) {
                                removeOption(ref, selectionMap);
                            }
                        }
                    }

                    if (ref.getItem().getType() != OptionType.NA) {
                        SummaryProvider holder = createOptionView(ref, cell, selectedSizePrice);
                        optionViews.add(holder);
                    }
                } else {
                    removeOption(ref, selectionMap);
                }
            }

            // The summary was dropped with the other later pages, so it is added back at the end.
            if (hasSummary) {
                this.optionViews.add(createSummary());
            }

            updatePager();
        }
    }

    /**
     * Builds the state, asks the controller for the matching animation, and sets the current
     * page's bottom bound to the span count when complete or to 0 otherwise. For a line already in
     * the cart the header resize plays too. The controller's animation is returned, not played
     * here.
     */
    private AnimatorSet showOption(boolean isUserAction) {
        final ViewState viewState = buildState(isUserAction);

        AnimatorSet currentAnimation = listener.createAnimation(viewState);

        int height = viewState.complete ? listener.getSpanCount(viewState.isLast) : 0;
        OptionScrollable currentOption = optionViews.get(currentIndex).createSummaryView(getContext());

        currentOption.setBounds(0, 0, 0, height);

        if (isInCart()) {
            playAnimations(null);
        }

        return currentAnimation;
    }

    /**
     * Pages other than CHOOSE_ONE and SIZE always count as complete; those two count once their
     * view has scroll enabled.
     */
    private boolean isOptionComplete(OptionScrollable option) {
        return !(option.getOptionViewableType() == OptionType.CHOOSE_ONE || option.getOptionViewableType() == OptionType.SIZE) || option.isScrollEnabled();
    }

    /**
     * Finds the position in refs just after the current page's option set id; e.g. an id equal to
     * refs[2] gives 3. A null id gives refs.size(), and an id matching no ref gives 0, which makes
     * refreshOptions rebuild from the first ref.
     */
    private int nextOptionIndex() {
        final String id = this.optionViews.get(this.currentIndex).createSummaryView(getContext()).getOptionSetId();
        int nextIndex = 0;

        final List<ItemRef> refs = this.menuItem.getItemRefs();
        if (id != null) {
            for (int i = 0; i < refs.size(); i++) {
                if (refs.get(i).getId().equals(id)) {
                    nextIndex = i + 1;
                    break;
                }
            }
        } else {
            nextIndex = refs.size();
        }

        return nextIndex;
    }

    /**
     * Drops the ref from both the draft's selection map and selectedOptions, so the pages and
     * summary stop seeing its choice.
     */
    private void removeOption(ItemRef ref, Map<ItemRef, Selection> selectionMap) {
        selectionMap.remove(ref);
        this.selectedOptions.remove(ref.getId());
    }

    private void updatePager() {
        if (this.pagerAdapter == null) {
            this.pagerAdapter = new ItemPagerAdapter(this.optionViews);
            optionPager.setAdapter(this.pagerAdapter);
        } else {
            this.pagerAdapter.setItems(this.optionViews);
        }
    }

    /**
     * Clears pages and selections, but keeps prices, the adapter and the listener lists; loadItem
     * refreshes the adapter through updatePager.
     */
    private void resetOptions() {
        if (optionViews != null)
            optionViews.clear();

        currentIndex = -1;
        selectedOptions.clear();
    }

    /**
     * Clearing both lists first means only the newest summary holder receives price and selection
     * updates, even after refreshOptions builds a new one.
     */
    private SummaryProvider createSummary() {
        priceListeners.clear();
        selectionListeners.clear();

        OptionsSummaryHolder summaryHolder = new OptionsSummaryHolder(rules, draftItem, selectedOptions, cart);

        priceListeners.add(summaryHolder);
        selectionListeners.add(summaryHolder);

        return summaryHolder;
    }

    /**
     * Records the upsale's current summed price before building the page, giving refreshOptions
     * its baseline for that ref.
     */
    private SummaryProvider createOptionView(ItemRef ref, Selection cell, int selectedSizePrice) {
        if (ref.getItem() != null && ref.getItem().getType() == OptionType.UP_SALE) {
            double newPrice = ref.getItem().sumChoicePrices(selectedOptions, selectedSizePrice);
            prices.put(ref.getId(), newPrice);
        }

        OptionsScrollerProvider optionView = new OptionsScrollerProvider(rules, menuItem, ref, cell, this, selectedOptions, selectedSizePrice);

        return optionView;
    }

    /**
     * Stores the size index and passes it to every page through onSummaryHeightChanged.
     */
    private void applySizePrice(int price) {
        this.selectedSizePrice = price;

        if (this.optionViews != null) {
            for (int i = 0; i < this.optionViews.size(); i++) {
                optionViews.get(i).onSummaryHeightChanged(selectedSizePrice);
            }
        }
    }

    private void notifyPriceChanged(double price) {
        for (PriceChangeListener listener : priceListeners) {
            listener.onPriceChanged(price);
        }
    }

    private void notifySelectionChanged() {
        for (OptionsSelectionListener listener : selectionListeners) {
            listener.onOptionsSelectionChanged(selectedOptions);
        }
    }

    @Override
    public void onMenuOptionSetSelected(Selection selection, OptionScrollable sender) {
        if (selection != null) {
            AnimatorSet set = new AnimatorSet();
            boolean animate = false;

            if (sender.getOptionViewableType() == OptionType.CHOOSE_ONE
                    || sender.getOptionViewableType() == OptionType.UP_SALE
                    || sender.getOptionViewableType() == OptionType.SIZE) {
                if (sender.getOptionViewableType() == OptionType.SIZE) {
                    applySizePrice(selection.hasSelections() ? selection.indexOfChoice(selection.getSelections().get(0)) : 0);
                }

                if (sender.getOptionViewableType() == OptionType.SIZE
                        || sender.getOptionViewableType() == OptionType.CHOOSE_ONE
                        || sender.getOptionViewableType() == OptionType.UP_SALE) {
                    if (optionViews.size() == 1) {
                        set = listener.createTransition(true, true, false, null);
                    } else {
                        animate = true;
                    }
                }
            } else if (sender.getOptionViewableType() == OptionType.CHOOSE_MANY) {
                set = listener.createTransition(true, false, false, null);
                listener.scrollToPosition(sender, currentIndex, isLastOption(), isInCart(), menuItem.isCallToBuy(), false);
            }

            playAnimations(set);

            // The draft is updated before notifying, so price listeners get a total that includes
            // this selection.
            draftItem.addSelection(selection);
            notifyPriceChanged(draftItem.getTotalPrice());

            //Mark selected option
            selectedOptions.put(selection.getRef().getId(), selection);
            notifySelectionChanged();

            // isReady always returns false, so the posted task always calls isSelectable, which
            // may advance to the next page. Posting runs it after this call has recorded the
            // selection and returned.
            if (animate) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReady()) {
                            isSelectable();
                        }
                    }
                });
            }
        }
    }

    /**
     * Requires optionViews to be set; with an empty list this is true only while currentIndex is
     * -1.
     */
    public boolean isLastOption() {
        return this.currentIndex == this.optionViews.size() - 1;
    }

    @Override
    public boolean canDismiss() {
        boolean result = false;

        if (optionViews != null && !optionViews.isEmpty()) {
            if (isLastOption()) {
                OptionScrollable option = optionViews.get(optionViews.size() - 1).createSummaryView(getContext());

                if (option instanceof Dismissible) {
                    result = ((Dismissible) option).canDismiss();
                }
            }
        }

        if (result) {
            return true;
        } else {
            if (currentIndex > 0) {
                goToPreviousOption();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean isAnimating() {
        return currentIndex == 0;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * Sets a header-only page 0 to the full screen width, less the span count when it counts as
     * complete; other pages are left as they are.
     */
    public void updateContentWidth() {
        if (currentIndex == 0 && optionViews.get(0) instanceof BaseScrollerProvider) {
            MenuEntryView itemView = (MenuEntryView) optionViews.get(0).createSummaryView(getContext());
            int height = listener.getSpanCount(isLastOption());
            int itemWidth = DisplayUtils.getScreenWidth(getContext());
            itemView.applyHeight(isOptionComplete((OptionScrollable) itemView) ? (itemWidth - height) : itemWidth);
        }
    }

    @Override
    public void onIndexChanged(int index) {
        draftItem.setCount(index);
        notifyPriceChanged(draftItem.getTotalPrice());
    }
}
