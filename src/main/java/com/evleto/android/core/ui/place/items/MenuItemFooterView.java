/*
 * Runs the footer of the item options screen: a main LoadingButton plus an extra row holding a
 * special-instructions button and a quantity button. setSelection binds an OrderLine to the extra
 * row. createAnimation and scrollToPosition then set the button label and enabled state for each
 * option step, and createTransition fades the whole footer in or out. The instructions and
 * quantity dialogs report back through setSpecialInstruction and onIndexChanged, which write into
 * the same OrderLine, so setSelection must run before either dialog can answer.
 * setOptionsLayoutController must also be called before the first button click, because the click
 * handler reads selectionCheck.
 */
package com.evleto.android.core.ui.place.items;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.ui.options.HeightListener;
import com.evleto.android.core.ui.options.OptionsFooterCallbacks;
import com.evleto.android.core.ui.options.QuantityDialog;
import com.evleto.android.core.ui.options.SelectionCheck;
import com.evleto.android.core.ui.options.SpecialInstructionsDialog;
import com.evleto.android.core.ui.widgets.scrollers.OptionScrollable;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.CurrencySymbols;
import com.evleto.android.core.utils.DisplayUtils;
import com.lormevo.android.widgets.buttons.LoadingButton;
import com.lormevo.android.widgets.drawables.DrawableFactory;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;
import java.util.List;

public class MenuItemFooterView extends LinearLayout implements HeightListener, OptionsFooterCallbacks, ItemListController {

    /**
     * Field initializers run after the LinearLayout constructor, so getResources is already
     * available here.
     */
    private int padding = getResources().getDimensionPixelSize(R.dimen.main_margin);
    private LoadingButton loadingButton;
    private SelectionCheck selectionCheck;
    private View.OnClickListener clickListener;

    /**
     * Blocks repeated clicks on the main button. A click sets it, and it is cleared when a
     * transition started by createTransition finishes, or when its delayed fallback runs.
     */
    private boolean clickInProgress;

    private OrderLine menuItem;

    /**
     * Created lazily by setChangeListener. onIndexChanged forwards quantity changes to every
     * listener in this list.
     */
    private List<HeightListener> listeners;

    private int animDuration;

    private TextView callUsView;
    private View extraContainer;
    public MenuItemFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuItemFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.menu_item_footer, this);

        loadingButton = (LoadingButton) findViewById(R.id.nofv_select_btn);
        loadingButton.setBackgroundResource(R.drawable.btn_green_dark_green);
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the check is not ready, isSelectable decides the flag at once: true
                // releases it straight away, and false keeps it set until the next transition
                // clears it.
                if (!clickInProgress) {
                    clickInProgress = true;
                    if (!selectionCheck.isReady()) {
                        boolean result = selectionCheck.isSelectable();
                        clickInProgress = !result;
                    }
                }
            }
        };
        loadingButton.setOnClickListener(clickListener);

        extraContainer = findViewById(R.id.opts_footer_extra_container);
        callUsView = (TextView) findViewById(R.id.opts_footer_call_us);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, callUsView);

        animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // The footer starts hidden, and the first createTransition with show set fades it in from
        // alpha 0.
        setVisibility(INVISIBLE);
    }

    public SelectionCheck getOptionsLayoutController() {
        return selectionCheck;
    }

    public void setOptionsLayoutController(SelectionCheck selectionCheck) {
        this.selectionCheck = selectionCheck;
    }

    public void startLoading() {
        loadingButton.startLoading();
    }

    public void stopLoading() {
        loadingButton.stopLoading();
    }

    @Override
    public void setSelection(final OrderLine orderLine, boolean animate) {
        menuItem = orderLine;

        // The row is made visible while it is being set up; its final visibility is chosen at the
        // end of this method from the animate flag.
        extraContainer.setVisibility(VISIBLE);
        TextView instructionsView = (TextView) extraContainer.findViewById(R.id.opts_footer_special_instructions);
        // The LEFT and RIGHT rounded corners make the instructions and quantity buttons read as
        // one split control.
        Drawable drawable = createStateDrawable(getContext(), false,
                getResources().getDimensionPixelSize(R.dimen.image_corner_radius),
                DrawableFactory.Position.LEFT);
        instructionsView.setBackgroundDrawable(drawable);
        instructionsView.setPadding(padding, padding, padding, padding);

        instructionsView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                // The dialog gets this view as its callback, so the text the user enters comes
                // back through setSpecialInstruction.
                new SpecialInstructionsDialog(getContext(), getResources()
                        .getString(R.string.options_specialInstr),
                        menuItem.getNote(),
                        MenuItemFooterView.this).show();
            }
        });
        updateInstructionsIcon(!CurrencySymbols.isNullOrEmpty(orderLine.getNote()));
        NewSelectQuantityView quantityView = (NewSelectQuantityView) extraContainer.findViewById(R.id.opts_footer_quantity);

        Drawable background = createStateDrawable(getContext(), false, getResources().getDimensionPixelSize(R.dimen.image_corner_radius), DrawableFactory.Position.RIGHT);
        quantityView.setBackgroundDrawable(background);

        updateQuantity(orderLine.getCount());
        quantityView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                // orderLine.getCount() is read when the button is clicked, so the dialog opens at
                // the current quantity, including changes made through onIndexChanged.
                new QuantityDialog(getContext(), getResources()
                        .getString(R.string.options_footer_qty),
                        orderLine.getCount(),
                        MenuItemFooterView.this).show();
            }
        });

        float textSize = getResources().getDimensionPixelSize(R.dimen.text_size_small);
        float minTextSize = getResources().getDimensionPixelSize(R.dimen.text_size_micro_nano);
        // Each of the two labels gets half of what is left after five large margins. Example: 1080
        // px and a 24 px margin give (1080 - 120) / 2 = 480 px. Both labels are fitted to that
        // width, between the small and micro text sizes.
        int totalWidth = (CoreUtils.getScreenWidth() -
                getResources().getDimensionPixelSize(R.dimen.large_margin) * 5) / 2;
        CoreUtils.fitTextSizeToAll(totalWidth, textSize, minTextSize, new TextView[]{
                (TextView) findViewById(R.id.opts_footer_quantity_label),
                (TextView) findViewById(R.id.opts_footer_special_instructions)
        });

        if (!animate) {
            extraContainer.setVisibility(GONE);
        } else {
            extraContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds a button background whose pressed and selected states swap the normal fill color.
     * Normal is white and pressed is main_color, or the reverse when inverted is true. Start and
     * end colors are always equal, so each state is one solid color.
     */
    public static Drawable createStateDrawable(Context context, boolean inverted, int radius, DrawableFactory.Position position) {
        StateListDrawable drawable = new StateListDrawable();
        int normalColorStart =
                inverted ? context.getResources().getColor(R.color.main_color) : context.getResources().getColor(R.color.white);
        int normalColorEnd =
                inverted ? context.getResources().getColor(R.color.main_color) : context.getResources().getColor(R.color.white);
        int pressedColorStart =
                inverted ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.main_color);
        int pressedColorEnd =
                inverted ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.main_color);
        drawable.addState(new int[]{android.R.attr.state_pressed},
                DrawableFactory.shapeDrawable(pressedColorStart,
                        pressedColorEnd, position, radius));
        drawable.addState(new int[]{android.R.attr.state_selected},
                DrawableFactory.shapeDrawable(pressedColorStart,
                        pressedColorEnd, position, radius));
        // StateListDrawable uses the first state set that matches, so the empty catch-all set has
        // to be added last or it would hide the pressed and selected entries.
        drawable.addState(new int[0],
                DrawableFactory.shapeDrawable(normalColorStart,
                        normalColorEnd, position, radius));

        return drawable;
    }

    private void updateQuantity(int index) {
        NewSelectQuantityView quantityView = (NewSelectQuantityView) extraContainer.findViewById(R.id.opts_footer_quantity);
        quantityView.setQuantity(index);
    }

    private void updateInstructionsIcon(boolean present) {
        TextView cView = (TextView) extraContainer.findViewById(R.id.opts_footer_special_instructions);
        // When a note exists, the notification variant of the icon is shown, so the user can see
        // instructions are already set.
        if (present) {
            cView.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.drawable.mio_instructions_notif_selector), null, null, null);
        } else {
            cView.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.drawable.mio_instructions_selector), null, null, null);
        }

        int padding = getResources().getDimensionPixelSize(R.dimen.main_margin);
        cView.setPadding(padding, padding, padding, padding);
    }

    @Override
    public AnimatorSet createAnimation(MenuItemView.ViewState state) {
        // The extra row appears only on the last step and only when the item is not out of stock.
        if (state.isLast && !state.isFree) {
            extraContainer.setVisibility(VISIBLE);
        } else {
            extraContainer.setVisibility(GONE);
        }

        // Only the first step is passed as parent 0, and scrollToPosition labels that step
        // "configure" instead of "continue".
        scrollToPosition(state.option, !state.isFirst ? 1 : 0, state.isLast, state.inCart, state.requiresSize, state.isFree);

        return createTransition(state.complete, state.isLast, state.isUserAction, null);
    }

    @Override
    public boolean scrollToPosition(OptionScrollable option, int parent, boolean isLast, boolean inCart, boolean callForSize, boolean isFree) {

        // The value is read before the button changes. Every branch below leaves the button
        // enabled exactly when isFree is false, so the method returns true when this call flips
        // the enabled state. Example: isFree true with an enabled button returns true.
        boolean result = isFree == loadingButton.isEnabled();

        // Precedence is out-of-stock first, then call-for-size, then the normal labels. In the
        // call-for-size case the call-us text shows and the extra row is hidden.
        if (isFree) {
            setFooterText(getContext().getText(R.string.options_footer_outOfStock));
            setButtonEnabled(false);
        } else if (callForSize) {
            setButtonEnabled(true);

            callUsView.setVisibility(View.VISIBLE);
            extraContainer.setVisibility(View.GONE);
            setFooterText(getContext().getText(R.string.misc_call));
        } else {
            setButtonEnabled(true);

            callUsView.setVisibility(View.GONE);

            // On the last step the label is "update" if the item is already in the cart and "add"
            // otherwise. On earlier steps, a CHOOSE_MANY group that cannot scroll shows "skip".
            if (isLast) {
                setFooterText(getContext().getText(inCart ? R.string.options_update :
                        R.string.options_add));
            } else {
                if (parent == 0) {
                    if (option.getOptionViewableType() == ModifierGroup.OptionType.CHOOSE_MANY &&
                            !option.isScrollEnabled()) {
                        setFooterText(getContext().getText(R.string.options_skip));
                    } else {
                        setFooterText(getContext().getText(R.string.options_configure));
                    }
                } else {
                    if (option.getOptionViewableType() == ModifierGroup.OptionType.CHOOSE_MANY &&
                            !option.isScrollEnabled()) {
                        setFooterText(getContext().getText(R.string.options_skip));
                    } else {
                        setFooterText(getContext().getText(R.string.options_continue));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public AnimatorSet createTransition(final boolean show, boolean lastItem, boolean animate, final Runnable onDoneRunnable) {
        ObjectAnimator transition = null;
        // A fade is created only when the visibility actually changes: a fade-in from INVISIBLE or
        // GONE, or a fade-out from VISIBLE. Otherwise transition stays null.
        if (show) {
            if (getVisibility() == INVISIBLE || getVisibility() == GONE) {
                transition = ObjectAnimator.ofFloat(this, "alpha", 0F, 1F);
            }
        } else {
            if (getVisibility() == VISIBLE) {
                transition = ObjectAnimator.ofFloat(this, "alpha", 1F, 0F);
            }
        }
        AnimatorSet animatorSet = null;
        if (transition != null) {
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(transition);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (show) {
                        // Visibility is switched on when the animation starts, because an
                        // INVISIBLE view would not draw the alpha change.
                        setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    clickInProgress = false;
                    if (onDoneRunnable != null) {
                        onDoneRunnable.run();
                    }
                    // At the end a shown footer is pinned to alpha 1, while a hidden one goes GONE
                    // and stops taking layout space.
                    if (show) {
                        setAlpha(1F);
                    } else {
                        setVisibility(GONE);
                    }
                }
            });
        } else {
            // With nothing to animate, the flag reset and the callback still run, only after
            // animDuration. Callers see the same delay either way.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickInProgress = false;
                    if (onDoneRunnable != null) {
                        onDoneRunnable.run();
                    }
                }
            }, animDuration);
        }
        // An animation started here returns null. The caller gets an unstarted AnimatorSet only
        // when animate is false, and then the caller has to start it.
        if (animatorSet != null && animate) {
            animatorSet.setDuration(animDuration).start();
            return null;
        }
        return animatorSet;
    }

    @Override
    public void setChangeListener(HeightListener listener) {
        // A null listener still creates the list. Adding the same listener twice means it is
        // notified twice.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public int getSpanCount(boolean checkCart) {
        // Returns the footer's measured height in pixels.
        return DisplayUtils.measureHeight(this);
    }

    @Override
    public void setSpecialInstruction(String specialInstruction) {
        // menuItem comes from setSelection, so this callback needs setSelection to have run first.
        menuItem.setNote(specialInstruction);
        updateInstructionsIcon(!CurrencySymbols.isNullOrEmpty(menuItem.getNote()));
    }

    @Override
    public void onIndexChanged(int index) {
        // The quantity view is refreshed from the model after the write, so it shows the value the
        // OrderLine stores.
        menuItem.setCount(index);
        updateQuantity(menuItem.getCount());
        if (listeners != null) {
            for (HeightListener l : listeners) {
                l.onIndexChanged(index);
            }
        }
    }

    private void setFooterText(CharSequence text) {
        loadingButton.setText(text);
    }

    private void setButtonEnabled(boolean enabled) {
        if (enabled) {
            loadingButton.setEnabled(true);
            loadingButton.setBackgroundResource(R.drawable.btn_green_dark_green);
            loadingButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            // The disabled look swaps the selector for a flat gray fill and dark text; the enabled
            // branch restores the green selector and white text.
            loadingButton.setEnabled(false);
            loadingButton.setBackgroundColor(getResources().getColor(R.color.gray_bg));
            loadingButton.setTextColor(getResources().getColor(R.color.text_black));
        }
    }
}
