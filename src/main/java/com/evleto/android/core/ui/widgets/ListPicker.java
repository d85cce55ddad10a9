/*
 * Provides a full-screen white picker that slides up from the bottom of the screen, lists
 * PickerItems as tappable rows with dividers, and removes itself from its parent once it has slid
 * back down. show fills the title, subtitle and rows. A tap on a row clears the other rows'
 * selection, selects that row and calls the ItemClickHandler; if the handler returns false, the
 * picker is dismissed. Back key release, the close button and false handler results all go through
 * dismiss, which ignores repeated calls while a slide-out is running. Subclasses can add a loading
 * spinner, a centred custom view or a view pinned to the bottom of the main content area.
 */
package com.evleto.android.core.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.BooleanHolder;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;

public class ListPicker extends LinearLayout implements LoadingController {

    private LoadingView loadingView;
    private View customView;

    /**
     * Once lockBack sets this, back key releases pass on to the default handling instead of
     * dismissing. No shown code clears it.
     */
    private boolean backLocked = false;

    public static class PickerItem {
        private String title, subtitle;
        private Object value;
        private boolean selected, highlighted;
        /**
         * Only the five-argument constructor can turn this off, so items built any other way are
         * tappable.
         */
        private boolean enabled = true;

        public PickerItem(String title, String subtitle, Object value, boolean selected) {
            this.title = title;
            this.subtitle = subtitle;
            this.value = value;
            this.selected = selected;
        }

        public PickerItem(String title, String subtitle, Object value, boolean selected, boolean enabled) {
            this.title = title;
            this.subtitle = subtitle;
            this.value = value;
            this.selected = selected;
            this.enabled = enabled;
        }

        /**
         * Leaves the subtitle null, so createItemView shows no side text for the item.
         */
        public PickerItem(String title, Object value, boolean selected) {
            this(title, null, value, selected);
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public Object getValue() {
            return value;
        }

        public boolean getSelected() {
            return selected;
        }

        public boolean getEnabled() {
            return enabled;
        }

        public boolean getHighlighted() {
            return highlighted;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }
    }

    public interface ItemClickHandler {
        /**
         * Return true to keep the picker open after the tap; false makes show's click listener
         * call dismiss.
         */
        boolean onItemClick(Object value, View view);
    }

    private TextView titleView, subtitleView;
    private ViewGroup mainContent, optionsContainer;
    protected int itemHeight, itemMargin;

    private ItemClickHandler itemClickHandler;
    /**
     * True from the start of a dismiss slide until the posted removal runs. dismiss checks it to
     * block a second animation.
     */
    private BooleanHolder dismissState;

    public ListPicker(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ListPicker(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // The view must be focusable and hold focus, or dispatchKeyEventPreIme will not get the
        // back key.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        LayoutInflater.from(context).inflate(R.layout.list_picker, this);

        titleView = (TextView) findViewById(R.id.tip_title);
        subtitleView = (TextView) findViewById(R.id.tip_subtitle);
        FontLoader.companion.getInstance().applyFont(FontFace.MAIN_REGULAR, titleView);
        FontLoader.companion.getInstance().applyFont(FontFace.SANS_LIGHT, subtitleView);

        mainContent = (ViewGroup) findViewById(R.id.tip_main_content);
        optionsContainer = (ViewGroup) findViewById(R.id.tip_container);

        itemHeight = getResources().getDimensionPixelSize(R.dimen.button_size);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.large_margin);

        TextView closeButton = (TextView) findViewById(R.id.tip_close_btn);
        FontLoader.companion.getInstance().applyFont(FontFace.SANS_REGULAR, closeButton);
        closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                dismiss();
            }
        });

        dismissState = new BooleanHolder();
    }

    @Override
    public void showLoading() {
        // Removes any current spinner first, so repeated calls still leave at most one LoadingView
        // in mainContent.
        hideLoading(null);
        loadingView = new LoadingView(getContext());
        loadingView.startLoading();
        mainContent.addView(loadingView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public void hideLoading(final Runnable onHide) {
        if (loadingView != null) {
            mainContent.removeView(loadingView);
            loadingView = null;
        }
    }

    public void clearSelection() {
        // optionsContainer holds both dividers and item rows, so dividers get their selected state
        // cleared as well.
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            optionsContainer.getChildAt(i).setSelected(false);
        }
    }

    protected void show(String title, String subtitle, final List<PickerItem> items,
                        final ItemClickHandler handler, boolean animate) {
        itemClickHandler = handler;

        if (animate) {
            // Places the view off screen before the rows are built, so the list does not flash at
            // its final position before slideIn runs.
            setY(CoreUtils.getScreenHeight());
        }

        if (!TextUtils.isEmpty(title)) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(GONE);
        }

        // Rows from any earlier show call are discarded. The children then follow the pattern
        // divider, row, divider, row, ... , divider.
        optionsContainer.removeAllViews();

        // The first divider's top margin equals the title container's height, which puts the list
        // below the header.
        addDivider(DisplayUtils.getViewHeight(findViewById(R.id.tip_title_container)));

        for (int i = 0; i < items.size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, itemHeight);

            final PickerItem item = items.get(i);
            final View itemView = createItemView(item);
            itemView.setPadding(itemMargin, 0, itemMargin, 0);

            if (item.getEnabled()) {
                itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        clearSelection();
                        selectItem(itemView);
                        // Selection is set before the handler runs, so the handler sees the tapped
                        // row already selected.
                        if (!handler.onItemClick(item.getValue(), itemView)) {
                            dismiss();
                        }
                    }

                });

                // A selected flag is applied only to enabled items. Disabled rows get no click
                // listener and are never marked selected.
                if (item.getSelected()) {
                    setItemSelected(itemView, true);
                }
            } else {
                itemView.setEnabled(false);
            }

            optionsContainer.addView(itemView, params);
            addDivider(0);
        }

        // Moves focus back to the picker's own views, so the back key still reaches
        // dispatchKeyEventPreIme after rows are rebuilt.
        titleView.requestFocus();

        if (animate) {
            slideIn();
        }
    }

    protected void slideIn() {
        // Starts again from off screen, so slideIn also works when show was called with animate
        // false.
        setY(CoreUtils.getScreenHeight());
        animate().y(0).setDuration(getResources()
                .getInteger(android.R.integer.config_mediumAnimTime)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Pins the final position to exactly 0 once the animation ends.
                setY(0);
            }
        }).start();
    }

    protected View createItemView(PickerItem item) {
        // Inflated without a parent. The row's height and width come from the params that show
        // passes to addView.
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.time_interval_item, null);

        TextView leftTextView = (TextView) itemView.findViewById(R.id.tii_text);
        leftTextView.setText(item.getTitle());
        FontLoader.companion.getInstance().applyFont(FontFace.SANS_REGULAR, leftTextView);
        // The side text is set only when the subtitle is non-empty; otherwise that view keeps
        // whatever visibility the layout gives it.
        if (!TextUtils.isEmpty(item.getSubtitle())) {
            TextView subtitleView = (TextView) itemView.findViewById(R.id.tii_side_text);
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(item.getSubtitle());
            FontLoader.companion.getInstance().applyFont(FontFace.SANS_REGULAR, subtitleView);
        }

        if (!item.getEnabled()) {
            leftTextView.setTextColor(getResources().getColor(R.color.light_gray));
        }

        return itemView;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Reacts only to the release of the back key, before any input method sees it, and
        // consumes it so the default back handling does not also run.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (!backLocked) {
                    dismiss();
                    return true;
                }
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }

    protected void lockBack() {
        backLocked = true;
    }

    /**
     * Subclasses can override this to change how a selected row looks; show and selectItem both
     * route through it.
     */
    protected void setItemSelected(View itemView, boolean selected) {
        itemView.setSelected(selected);
    }

    protected void hideActionBar() {
        findViewById(R.id.tip_action_bar).setVisibility(View.GONE);
    }

    private void addDivider(int topMargin) {
        View divider = new View(getContext());
        divider.setBackgroundColor(getResources().getColor(R.color.separator));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        // Each divider is 1 px high and inset by itemMargin on both sides to line up with the row
        // padding.
        params.leftMargin = params.rightMargin = itemMargin;
        params.topMargin = topMargin;

        optionsContainer.addView(divider, params);
    }

    public boolean dismiss() {
        // Returns false while a slide-out is already running, so close, back and row taps cannot
        // start two removals.
        if (dismissState.getValue()) {
            return false;
        }
        dismissState.setValue(true);

        animate().y(CoreUtils.getScreenHeight()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Removal and the flag reset are posted rather than run inside the animator
                // callback. The flag is cleared first, so a later dismiss on a re-added picker can
                // run again.
                post(new Runnable() {
                    @Override
                    public void run() {
                        dismissState.setValue(false);
                        if (getParent() != null) {
                            ((ViewGroup) getParent()).removeView(ListPicker.this);
                        }
                    }
                });
            }
        }).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)).start();

        return true;
    }

    protected void showCustomView(View view) {
        // Replaces any earlier custom view, so at most one stays in mainContent.
        clearCustomView();
        customView = view;
        mainContent.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    protected void showBottomView(View view) {
        mainContent.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Pads the bottom of the options list by the pinned view's measured height, so the last
        // rows can scroll clear of it.
        optionsContainer.setPadding(0, 0, 0, DisplayUtils.getViewHeight(view));
    }

    protected void clearCustomView() {
        if (customView != null) {
            mainContent.removeView(customView);
        }
        customView = null;
    }

    private void selectItem(View itemView) {
        for (int i = 0; i < optionsContainer.getChildCount(); i++) {
            View view = optionsContainer.getChildAt(i);
            // Goes over every child, dividers included: the tapped row is set selected and every
            // other child is set unselected.
            setItemSelected(view, view.equals(itemView));
        }
    }
}
