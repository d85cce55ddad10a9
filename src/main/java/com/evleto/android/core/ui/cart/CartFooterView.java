/*
 * Builds a horizontal strip of footer rows, one per cart page, inside a container that is moved as
 * the cart pager scrolls, so the footer follows the page in view. setItems stores the callbacks
 * and calls populateItems, which clears the strip and adds rows: in dinner mode a status or
 * checkout row from updateFooter followed by one row per diner, otherwise a quick-guide row
 * followed by the status row. Each row sits at x = itemWidth × its index and keeps that x in its
 * tag; applyScrollOffset shifts the container and, where neighbouring rows differ in kind, pins
 * both on screen and cross-fades them. Checkout and confirmation go to CartCallbacks, loading is
 * drawn on the checkout row's text, and slideIn/slideOut move the whole footer vertically by
 * footerHeight.
 */
package com.evleto.android.core.ui.cart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.TextLoadingHelper;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.List;

import bolts.Continuation;
import bolts.Task;

/**
 * Shows dinner information in a footer like interface
 */
public class CartFooterView extends FrameLayout implements ViewPager.OnPageChangeListener, ConfirmationActions, LoadingController
{

    /**
     * Set only by setItems; populateItems does not set it, and the row click listeners read it
     * when clicked, not when the row is built.
     */
    private CartCallbacks callbacks;

    /**
     * Holds every row side by side, one itemWidth apart; its own x is what applyScrollOffset moves
     * to follow the pager.
     */
    private FrameLayout itemsContainer;
    private int itemWidth;

    /**
     * Last slide animation started, so a later slideIn or slideOut can stop it first.
     */
    private ViewPropertyAnimator animator;
    private int footerHeight;

    /**
     * Taken from whichever row was created last, so it is overwritten on every row added.
     */
    private int bannerHeight;

    /**
     * True from showLoading until hideLoading; the checkout click checks it so checkout cannot
     * start twice while the spinner runs.
     */
    private boolean loading = false;
    /**
     * The checkout row's text, assigned only when updateFooter builds the checkout button and set
     * back to null by hideLoading, so after hideLoading a further showLoading does nothing until a
     * new checkout row is built.
     */
    private TextView loadingText;

    public CartFooterView(Context context)
    {
        this(context, null);
    }

    public CartFooterView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CartFooterView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        itemsContainer = new FrameLayout(context);
        itemsContainer.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.ckt_footer_size));
        addView(itemsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Each row is one screen wide, so one row lines up with one full-width pager page and
        // scroll offsets can be counted in screen widths.
        itemWidth = CoreUtils.getScreenWidth();

        footerHeight = getResources().getDimensionPixelSize(R.dimen.ckt_footer_size);
    }

    public void setItems(List<UserAccount> accountList, boolean dinnerMode, boolean liveTable,
        boolean error, CartCallbacks actions, String errorText, boolean dineInMode,
        boolean deliveryFeeQuote, boolean showCartReload, boolean hasStockIssues,
        boolean showPaymentInfo, String checkoutFlavour, boolean isExpressLunch,
        UserAccount activeUser)
    {
        callbacks = actions;

        // A position of -1 skips applyScrollOffset, so the container keeps whatever x it already
        // had.
        populateItems(accountList, dinnerMode, liveTable, -1, error, errorText,
            deliveryFeeQuote, dineInMode, showCartReload, hasStockIssues,
            showPaymentInfo, checkoutFlavour, isExpressLunch, activeUser);
    }

    public void populateItems(List<UserAccount> accountList, boolean dinnerMode,
        boolean liveTable, int position, boolean error, String errorText, boolean deliveryFeeQuote,
        boolean dineInMode, boolean showCartReload, boolean hasStockIssues,
        boolean showPaymentInfo, String checkoutFlavour, boolean isExpressLunch,
        UserAccount activeUser)
    {
        itemsContainer.removeAllViews();

        int numRows;
        if (dinnerMode)
        {
            // In dinner mode the status or checkout row goes at index 0 and diners follow at 1..n;
            // updateFooter adds exactly one row on every path, which keeps numRows correct.
            updateFooter(liveTable, error, errorText, dineInMode, showCartReload, hasStockIssues,
                checkoutFlavour);

            for (UserAccount diner : accountList)
            {
                if (diner.isCurrentUser())
                {
                    // The current user gets the confirmed footer; the unknown-fee text is passed
                    // only when deliveryFeeQuote is set, null otherwise.
                    addItemRow(diner, deliveryFeeQuote ? getResources().getString(R.string
                        .cart_deliveryFee_unknown) : null, dineInMode, hasStockIssues,
                        checkoutFlavour, isExpressLunch);
                } else
                {
                    // Another diner with a valid cache in dine-in mode shows a centred row with
                    // the check icon, reading paid when ready to checkout and confirmed otherwise.
                    if (diner.isCacheValid() && dineInMode)
                    {
                        TextView confirmRowText = addTextRow(diner.isReadyToCheckout() ? getResources()
                            .getText(R.string.cart_paid) : getResources().getText(
                            R.string.cart_confirmed), null, false, true, true, null);
                        int offset = getResources().getDimensionPixelSize(R.dimen.big_margin);
                        confirmRowText.setCompoundDrawablesWithIntrinsicBounds(getResources()
                            .getDrawable(R.drawable.cart_check_big), null, null, null);
                        confirmRowText.setGravity(Gravity.CENTER);
                        confirmRowText.setPadding(offset, 0, offset, 0);
                    } else
                    {
                        // Diners with no active items, or any diner outside dine-in mode, get an
                        // empty placeholder row so every diner still has a page.
                        if (diner.getActiveItems().isEmpty() || !dineInMode)
                        {
                            addTextRow("", null, true, false, true, null);
                        } else
                        {
                            // With no activeUser the id is compared with null, which does not
                            // match, so the wait-for-confirmation row is shown.
                            if (diner.getId().equals(activeUser != null ? activeUser.getId() : null))
                            {
                                // Hide current user's pending order
                                addTextRow("", null, true, false, true, null);
                            } else
                            {
                                // Show confirmation alert
                                addTextRow(getResources().getText(R.string.cart_waitConfirm),
                                    null, false, true, true, null);
                            }
                        }
                    }
                }
            }

            // Example: three accounts give 3 + 1 = 4 rows, so the strip is 4 × itemWidth wide.
            numRows = accountList.size() + 1;
        } else
        {
            // Outside dinner mode the quick-guide action is at index 0 and the status row at index
            // 1; clicking stores the GroupOrderStarted preference before opening the invite screen
            // with the quick guide.
            addTextRow(getResources().getString(R.string.groupFlow_quickGuide_action).toUpperCase(),
                null, true, false, true, new DebouncedClickListener()
                {
                    @Override
                    protected void doOnClick(View view)
                    {
                        CoreManager.putBooleanPref("GroupOrderStarted", true);
                        callbacks.openInviteOthers(true);
                    }
                }
            );

            updateFooter(liveTable, error, errorText, dineInMode, showCartReload, hasStockIssues,
                checkoutFlavour);

            numRows = 2;
        }

        // Rows are placed with setX rather than by the layout, so the container must be widened to
        // cover all of them; this overwrites the WRAP_CONTENT width it was added with.
        itemsContainer.getLayoutParams().width = numRows * itemWidth;

        // Re-applies the scroll position after a rebuild so the new rows line up with the current
        // page.
        if (position > -1)
        {
            applyScrollOffset(position, 0);
        }
    }

    @Override
    public void showLoading()
    {
        // Does nothing while already loading or when no checkout row exists; the label is cleared
        // before the text spinner starts.
        if (!isLoading())
        {
            if (loadingText != null)
            {
                loadingText.setText("");
                loading = true;
                TextLoadingHelper.INSTANCE.startLoading(loadingText, true, false, null);
            }
        }
    }

    @Override
    public void hideLoading(Runnable runnable)
    {
        // Only acts when a load is in progress on the checkout row, then drops that row reference
        // along with the flag.
        if (isLoading() && loadingText != null)
        {
            TextLoadingHelper.INSTANCE.stopLoading(loadingText);
            loadingText = null;
            loading = false;
        }
    }

    public boolean isLoading()
    {
        return loading;
    }

    @Override
    public void onPageScrolled(int leftPosition, float positionOffset, int offsetPixels)
    {
        applyScrollOffset(leftPosition, positionOffset);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Do nothing
    }

    @Override
    public void onPageSelected(int i)
    {
        // Do nothing
    }

    /**
     * Wraps the callbacks' confirmation task; continueWith runs whether it succeeds, fails or is
     * cancelled, and loading is hidden first in every case.
     */
    @Override
    public Task<Boolean> startConfirmation()
    {
        return callbacks.startConfirmation().continueWith(
            new Continuation<Boolean, Boolean>()
            {
                @Override
                public Boolean then(Task<Boolean> task) throws Exception
                {
                    return handleResult(task);
                }

                public Boolean handleResult(Task<Boolean> task)
                {
                    hideLoading(null);

                    // Example: a confirmation that completes normally with false slides the footer
                    // out, while true leaves it in place.
                    if (task.isCompleted() && !task.isCancelled() && !task.isFaulted() && !task.getResult())
                    {
                        slideOut();
                    }

                    return task.getResult();
                }
            }
        );
    }

    @Override
    public Task<Boolean> cancelConfirmation(LoadingController loadingController)
    {
        return callbacks.cancelConfirmation(loadingController);
    }

    /**
     * Stops any slide in progress first. An already visible footer is simply snapped back to
     * translation 0; otherwise the footer is moved footerHeight down and made visible when the
     * animation starts, then animated up to 0.
     */
    public void slideIn()
    {
        View footer = this;
        if (animator != null)
        {
            // Cancels any running slide so it cannot finish later and fire its listener.
            animator.cancel();
        }

        if (getVisibility() == View.VISIBLE)
        {
            setTranslationY(0);
        } else
        {
            // animate() returns this view's single ViewPropertyAnimator, so the listener set here
            // replaces any earlier one and slideOut must install its own.
            animator = animate().setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);
                    footer.setTranslationY(footerHeight);
                    footer.setVisibility(View.VISIBLE);
                }
            }).translationY(0);
            animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)).start();
        }
    }

    /**
     * Returns early when the footer is not visible; otherwise FooterHideListener resets the
     * translation to 0 at the start and hides the view once it has slid footerHeight down.
     */
    public void slideOut()
    {
        if (animator != null)
        {
            clearAnimation();
        }

        if (getVisibility() != View.VISIBLE)
        {
            return;
        }

        animator = animate().setListener(new FooterHideListener(
            this)).translationY(footerHeight);
        animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime)).start();
    }

    public int getBannerHeight()
    {
        return bannerHeight;
    }

    /**
     * Hidden rows and null are left alone. Example: at positionOffset 0.6 the left row has alpha
     * 0.4 and stops taking clicks, while the right row at 0.6 takes them.
     */
    private void setViewClickable(CartFooter footer)
    {
        if (footer != null && !footer.isHidden())
        {
            if (footer.getAlpha() < 0.5)
            {
                footer.setClickable(false);
            } else
            {
                footer.setClickable(true);
            }
        }
    }

    /**
     * Adds exactly one row, chosen in this order: empty row when not a live table, dine-out alert
     * when not dine-in, closed when error, then reload, stock issues, checkout button when
     * errorText is empty, and otherwise the error text.
     */
    private void updateFooter(boolean liveTable, boolean error, String errorText,
        boolean dineInMode, boolean showCartReload, boolean hasStockIssues,
        String checkoutFlavour)
    {
        if (liveTable)
        {
            if (!dineInMode)
            {
                addTextRow(getResources().getText(R.string.cart_dineOut_mainText),
                    getResources().getText(R.string.cart_dineOut_alertText), false, false, true, null);
            }
            else
            {
                if (!error)
                {
                    if (showCartReload)
                    {
                        addTextRow(getResources().getString(R.string.cart_reload), null, false, true, true, new DebouncedClickListener()
                        {
                            @Override
                            protected void doOnClick(View view)
                            {
                                callbacks.triggerRefresh();
                            }
                        });
                    } else if (hasStockIssues)
                    {
                        addTextRow(getResources().getString(R.string.cart_stockIssues), null, false, true, true, null);
                    } else
                    {
                        if (TextUtils.isEmpty(errorText))
                        {
                            // A non-empty checkoutFlavour replaces the default checkout label.
                            String checkoutButtonText =
                                    TextUtils.isEmpty(checkoutFlavour) ?
                                        getResources().getString(R.string.cart_checkout) : checkoutFlavour;
                            // The only row whose text is kept in loadingText, which showLoading
                            // and hideLoading then animate.
                            loadingText = addTextRow(checkoutButtonText, null, true, true, true, new DebouncedClickListener()
                            {
                                @Override
                                protected void doOnClick(View view)
                                {
                                    if (!isLoading())
                                    {
                                        checkout();
                                    }
                                }
                            });
                        } else
                        {
                            // imageEnabled is false here, so the error text is shown as given
                            // instead of being passed through CoreUtils.spaceOutText.
                            addTextRow(errorText, null, false, true, false, null);
                        }
                    }
                } else
                {
                    addTextRow(getResources().getText(R.string.cart_closed), null, false, true, true, null);
                }
            }
        } else
        {
            addTextRow("", null, true, false, true, null);
        }
    }

    /**
     * Creates one itemWidth-wide CartFooterItem; the last configure argument is true when the
     * title is empty. A row without a listener is made non-clickable, and the row's TextView is
     * returned so callers can show loading on it.
     */
    private TextView addTextRow(CharSequence title, CharSequence subtitle, boolean empty,
        boolean visible, boolean imageEnabled, View.OnClickListener listener)
    {
        CartFooterItem footer = new CartFooterItem(getContext());
        bannerHeight = footer.getBannerHeight();
        footer.configure(itemWidth, imageEnabled ? CoreUtils.spaceOutText(title) : title, subtitle, empty, visible, TextUtils.isEmpty(title));

        if (listener != null)
        {
            footer.setOnClickListener(listener);
        } else
        {
            footer.setClickable(false);
        }

        addRow(footer);

        return footer.getTextView();
    }

    /**
     * Uses the same empty placeholder as other diners and also for express lunch; otherwise binds
     * a CartFooterConfirmed with the callbacks and this footer, which implements both
     * ConfirmationActions and LoadingController.
     */
    private void addItemRow(UserAccount diner, String deliveryFeeText, boolean dineInMode, boolean hasStockIssues, String checkoutFlavour, boolean isExpressLunch)
    {
        if (diner.getActiveItems().isEmpty() || !dineInMode || isExpressLunch)
        {
            addTextRow("", null, true, false, true, null);
        } else
        {
            CartFooterConfirmed footer = new CartFooterConfirmed(getContext());
            bannerHeight = footer.getBannerHeight();
            footer.bind(diner.isCacheValid(), callbacks, this, deliveryFeeText, hasStockIssues, checkoutFlavour, isExpressLunch);
            addRow(footer);
        }
    }

    /**
     * The new row's index is the child count minus one after it is added. Example: with itemWidth
     * 1080 the third row gets x = 2160, also stored in its tag so applyScrollOffset can restore
     * it.
     */
    private void addRow(View footer)
    {
        itemsContainer.addView(footer, new LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        float x = itemWidth * (itemsContainer.getChildCount() - 1);

        footer.setX(x);
        footer.setTag(x);
    }

    /**
     * Every row is cast to CartFooter, so only rows that implement it may be added. Example:
     * itemWidth 1000, leftPosition 1, positionOffset 0.25 gives offset -1250; the container moves
     * to x -1250. When the two neighbours differ in confirmed or hidden state, or one is missing,
     * both are placed at x 1250, which is screen x 0, and cross-fade at alpha 0.75 and 0.25;
     * otherwise both go back to their stored x at full alpha and slide normally.
     */
    public void applyScrollOffset(int leftPosition, float positionOffset)
    {
        int offset = -(leftPosition * itemWidth + (int) (itemWidth * positionOffset));
        CartFooter leftChild = (CartFooter) itemsContainer.getChildAt(leftPosition);
        CartFooter rightChild = (CartFooter) itemsContainer.getChildAt(leftPosition + 1);

        boolean differentTypes = !(leftChild != null && rightChild != null &&
                leftChild.isUnconfirmed() == rightChild.isUnconfirmed() &&
                leftChild.isHidden() == rightChild.isHidden());

        if (leftChild != null && differentTypes)
        {
            leftChild.setX(-offset);
            leftChild.setAlpha(1 - positionOffset);
        } else if (leftChild != null)
        {
            leftChild.setAlpha(1);
            leftChild.setX(Float.parseFloat(leftChild.getTag().toString()));
        }

        if (rightChild != null && differentTypes)
        {
            rightChild.setX(-offset);
            rightChild.setAlpha(positionOffset);
        } else if (rightChild != null)
        {
            rightChild.setAlpha(1);
            rightChild.setX(Float.parseFloat(rightChild.getTag().toString()));
        }

        // setViewClickable handles a null row itself, so only the right row needs the null check
        // here.
        setViewClickable(leftChild);
        if (rightChild != null)
        {
            setViewClickable(rightChild);
        }

        itemsContainer.setX(offset);
    }


    /**
     * Applies to every row in the strip at once, including placeholder rows.
     */
    public void setEnableAll(boolean enabled)
    {
        if (itemsContainer != null)
        {
            View view;
            for (int i = 0; i < itemsContainer.getChildCount(); i++)
            {
                view = itemsContainer.getChildAt(i);
                view.setClickable(enabled);
                view.setEnabled(enabled);
            }
        }
    }

    /**
     * The footer starts sliding away before checkout is requested.
     */
    private void checkout()
    {
        slideOut();
        callbacks.startCheckout();
    }

    /**
     * Static, holding only the view it animates, so it captures no reference to the footer
     * instance.
     */
    private static class FooterHideListener extends AnimatorListenerAdapter
    {

        private final View view;

        public FooterHideListener(View view)
        {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation)
        {
            super.onAnimationStart(animation);
            view.setTranslationY(0);
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            super.onAnimationEnd(animation);
            view.setVisibility(View.GONE);
        }
    }
}
