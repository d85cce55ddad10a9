/*
 * Builds the payment step of a checkout wizard: a cash button, a list of saved cards and related
 * links, with the user's choice reported to a PaymentsStepInterface callback. preparePaymentView
 * picks one State from its flags and configures the views. For card states it stores the card list
 * and calls buildCardsLayout, which rebuilds card buttons tagged with their list index.
 * toggleSelection keeps selectedCardIndex and the buttons' selected flags in step, while
 * resizeCardsContainer sets the card area's height from the open flag, the card count and whether
 * the make-default link is showing. Loading and no-connection modes swap the button container for
 * a loader or a retry view.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import bolts.Continuation;
import bolts.Task;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationInfoView;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.ui.home.NoConnectionView;
import com.evleto.android.core.ui.home.Reloadable;
import com.evleto.android.core.utils.DisplayUtils;
import com.evleto.android.core.utils.DrawableUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.LoadingView;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.animation.ViewAnimations;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Main payments view
 */
public class PaymentsStepsView extends FrameLayout implements LoadingController {

    /**
     * Position in cards of the card treated as default, or -1 when none is known; buildCardsLayout
     * sets it to the last saved card, or to 0 when no card is saved.
     */
    private int defaultCardIndex = -1;
    /**
     * Position in cards of the selected card, or -1 when cash, the different-card button or
     * nothing is selected; only toggleSelection and resetState write it.
     */
    private int selectedCardIndex = -1;
    private boolean isLoading;

    private View cntButtons;
    /**
     * Shown in place of cntButtons while loading, as driven by showLoading and hideLoading.
     */
    private LoadingView loadingView;
    private TextView txMessage;
    private ScrollView scrollContent;

    private LinearLayout cardsContainer;
    /**
     * The list last passed in; card button tags index into it, so it must not be swapped without
     * rebuilding the buttons through buildCardsLayout.
     */
    private List<CardDetails> cards;
    private LormevoActionButton btnCash;
    private TextView txSubtitle;
    /**
     * Created in code rather than inflated, and moved in and out of cardsContainer just below the
     * selected card; it has no parent while hidden.
     */
    private TextView txMarkDefaultCardLink;
    /**
     * True when the card area is expanded to show every row; read by every posted resize, so
     * changing it before a rebuild decides the height the rebuild ends with.
     */
    private boolean cardContainerOpened;
    private LormevoActionButton btnAddCard;
    private TextView txFAQLink;
    private ImageView txPaymentsInfo;
    private PaymentsStepInterface paymentsStepInterface;
    private TextView txExpandCollapse;
    /**
     * Cached big_margin size in pixels, used for button padding, row spacing and the row-height
     * sums in resizeCardsContainer.
     */
    private int bigMargin;
    /**
     * Created detached; showNoConnectionView attaches it next to cntButtons and
     * removeNoConnectionView detaches it.
     */
    private NoConnectionView noConnectionView;
    private ConfirmationInfoView confirmationInfoView;
    private TextView txRemoveDonation;

    public PaymentsStepsView(Context context) {
        this(context, null);
    }

    public PaymentsStepsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates ckt_payments into this FrameLayout, so each findViewById below needs that layout to
     * hold the id, or later calls on the field throw.
     */
    public PaymentsStepsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.ckt_payments, this);
        txMessage = findViewById(R.id.cp_description);
        cntButtons = findViewById(R.id.cp_buttons);
        loadingView = findViewById(R.id.cp_loading);
        scrollContent = findViewById(R.id.cp_scroll_content);
        cardsContainer = findViewById(R.id.cp_cards);
        btnCash = findViewById(R.id.cp_cash);
        btnCash.setIconSize(-1, -1, false);
        txRemoveDonation = findViewById(R.id.cp_remove_donation);
        txSubtitle = findViewById(R.id.cp_subtitle);
        btnAddCard = findViewById(R.id.cp_cards_action_btn);
        txFAQLink = findViewById(R.id.cp_faq_link);
        txPaymentsInfo = findViewById(R.id.cp_paymentsBy_info);
        txExpandCollapse = findViewById(R.id.cp_expand_collapse);

        FontLoader.Companion.getInstance().applyFont(FontFace.MAIN_REGULAR, ((TextView) findViewById(R.id.cp_title)));
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, txSubtitle, btnCash, txMessage);
        FontLoader.Companion.getInstance().applyFont(FontFace.SANS_SEMI_BOLD, txFAQLink);

        // Selecting cash clears any card selection through toggleSelection, and the choice is
        // reported only when a callback is set; the visual selection changes either way.
        btnCash.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (paymentsStepInterface != null) {
                    toggleSelection(true, -1);
                    paymentsStepInterface.choosePaymentType(PaymentsStepInterface.PaymentType.CASH, null);
                } else {
                    toggleSelection(true, -1);
                }
            }
        });
        // The make-default link is kept as one reusable view so only one can appear in the card
        // list at a time.
        txMarkDefaultCardLink = new TextView(getContext());
        txMarkDefaultCardLink.setText(getResources().getString(R.string.checkout_payment_makeDefault));
        txMarkDefaultCardLink.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        txMarkDefaultCardLink.setTextColor(getResources().getColor(R.color.green_gray_selector));
        txMarkDefaultCardLink.setGravity(Gravity.CENTER);
        // Marks whichever card getSelectedCard returns, which is null when no saved card is
        // selected.
        txMarkDefaultCardLink.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (paymentsStepInterface != null) {
                    paymentsStepInterface.setDefaultCard(getSelectedCard());
                }
            }
        });
        bigMargin = getContext().getResources().getDimensionPixelSize(R.dimen.big_margin);
        btnCash.setPadding(bigMargin, 0, bigMargin, 0);
        noConnectionView = new NoConnectionView(getContext());
        // Retry removes the error view before asking the callback to reload, so a later
        // showNoConnectionView or buildCardsLayout finds it detached; without a callback the tap
        // does nothing.
        noConnectionView.setConnectionRetrier(new Reloadable() {

            @Override
            public void reload() {
                if (paymentsStepInterface != null) {
                    removeNoConnectionView();
                    paymentsStepInterface.reload();
                }
            }
        });
        noConnectionView.setTitle(getResources().getString(R.string.checkout_payment_error));

        confirmationInfoView = findViewById(R.id.cp_confirmation_info);
    }

    /**
     * One value is picked by preparePaymentView from its flags, in that method's priority order
     * rather than this declaration order.
     */
    public enum State {
        CASH_AND_CARD, NO_EPAYMENTS, PAID_IN_FULL, CARD_REQUIRED, CARD_ONLY, GROUP_ORDER_CARD_ONLY, SINGLE_ORDER_ONLY_CARD_COUPON, SHOW_ONLY_CARDS, ORGANIZER_TREATING
    }

    /**
     * Flags are checked in a fixed order and the first true one wins: organizer treating, paid in
     * full, no e-payments, card required, card only, group card only, coupon card only, then show
     * only cards, with CASH_AND_CARD when none is set. For example, isPaidInFull and
     * isCardRequired both true gives PAID_IN_FULL.
     */
    public void preparePaymentView(boolean isCardRequired, boolean isNoEPayments, boolean isPaidInFull, boolean isCardOnly, boolean isGroupOrderCardOnly, boolean isSingleOrderOnlyCardCoupon,
        Spanned label, List<CardDetails> cards, boolean isYouPaid, boolean isCollapsed, boolean showOnlyCards, boolean isOrganizerTreating, boolean isDonation, PaymentsStepInterface paymentsStepInterface) {

        // Stored before the switch so the listeners built by buildCardsLayout report to the new
        // callback.
        this.paymentsStepInterface = paymentsStepInterface;

        State state = State.CASH_AND_CARD;
        if (isOrganizerTreating) {
            state = State.ORGANIZER_TREATING;
        } else if (isPaidInFull) {
            state = State.PAID_IN_FULL;
        } else if (isNoEPayments) {
            state = State.NO_EPAYMENTS;
        } else if (isCardRequired) {
            state = State.CARD_REQUIRED;
        } else if (isCardOnly) {
            state = State.CARD_ONLY;
        } else if (isGroupOrderCardOnly) {
            state = State.GROUP_ORDER_CARD_ONLY;
        } else if (isSingleOrderOnlyCardCoupon) {
            state = State.SINGLE_ORDER_ONLY_CARD_COUPON;
        } else if (showOnlyCards) {
            state = State.SHOW_ONLY_CARDS;
        }

        switch (state) {
            case CASH_AND_CARD: {
                findViewById(R.id.cp_payment_options).setVisibility(View.VISIBLE);
                btnCash.setEnabled(true);
                txMessage.setVisibility(View.GONE);
                txSubtitle.setText(label, TextView.BufferType.SPANNABLE);

                // Every card state stores the list and clears the selection and default indexes
                // before rebuilding, so indexes from an earlier list never point into the new one.
                this.cards = cards;
                resetState();
                buildCardsLayout(cards, isCollapsed);
                break;
            }
            // Same as CASH_AND_CARD except that cash is disabled.
            case SHOW_ONLY_CARDS: {
                findViewById(R.id.cp_payment_options).setVisibility(View.VISIBLE);
                btnCash.setEnabled(false);

                txMessage.setVisibility(View.GONE);
                txSubtitle.setText(label, TextView.BufferType.SPANNABLE);

                this.cards = cards;
                resetState();
                buildCardsLayout(cards, isCollapsed);
                break;
            }
            case CARD_ONLY: {
                findViewById(R.id.cp_payment_options).setVisibility(View.VISIBLE);
                txSubtitle.setText(R.string.checkout_payment_allowsOnlyCard);
                btnCash.setEnabled(false);
                txMessage.setVisibility(View.GONE);

                this.cards = cards;
                resetState();
                buildCardsLayout(cards, isCollapsed);
                break;
            }
            case GROUP_ORDER_CARD_ONLY: {
                findViewById(R.id.cp_payment_options).setVisibility(View.VISIBLE);
                txSubtitle.setText(R.string.checkout_payment_allowsOnlyCardGroup);
                btnCash.setEnabled(false);
                txMessage.setVisibility(View.GONE);

                this.cards = cards;
                resetState();
                buildCardsLayout(cards, isCollapsed);
                break;
            }
            case SINGLE_ORDER_ONLY_CARD_COUPON: {
                findViewById(R.id.cp_payment_options).setVisibility(View.VISIBLE);
                txSubtitle.setText(R.string.checkout_payment_allowsOnlyCardWithCoupon);
                btnCash.setEnabled(false);
                txMessage.setVisibility(View.GONE);

                this.cards = cards;
                resetState();
                buildCardsLayout(cards, isCollapsed);
                break;
            }
            // The list is stored but no buttons are rebuilt, and the options block is hidden; the
            // message tells whether the current user or everyone paid.
            case PAID_IN_FULL: {
                findViewById(R.id.cp_payment_options).setVisibility(View.GONE);
                txMessage.setVisibility(View.VISIBLE);
                txMessage.setText(isYouPaid ? R.string.checkout_payment_youPaid : R.string.checkout_payment_everybodyPaid);
                txSubtitle.setText(R.string.checkout_payment_paidInFull);

                this.cards = cards;
                break;
            }
            case CARD_REQUIRED: {
                findViewById(R.id.cp_payment_options).setVisibility(View.VISIBLE);
                txSubtitle.setText(R.string.cart_sendConfirmation_requestPayments);
                btnCash.setEnabled(false);
                txMessage.setVisibility(View.GONE);

                this.cards = cards;
                resetState();
                buildCardsLayout(cards, isCollapsed);
                break;
            }
            // Leaves cards untouched, so hasCards still answers for whatever list was stored
            // before.
            case NO_EPAYMENTS: {
                findViewById(R.id.cp_payment_options).setVisibility(View.GONE);
                txSubtitle.setText(label);
                txMessage.setText(R.string.cart_sendConfirmation_noEPaymentsMessage);
                txMessage.setVisibility(View.VISIBLE);

                break;
            }
            // Stores the list without building buttons and hides both the options and the message.
            case ORGANIZER_TREATING: {
                findViewById(R.id.cp_payment_options).setVisibility(View.GONE);
                txMessage.setVisibility(View.GONE);
                txSubtitle.setText(R.string.cart_sendConfirmation_organizerIsTreating);

                this.cards = cards;
                break;
            }
        }

        // Runs after the switch and only when the chosen state left cash enabled, which here means
        // CASH_AND_CARD. A donation then disables cash and shows a link whose link text is wrapped
        // in a clickable span.
        if (isDonation && btnCash.isEnabled()) {
            btnCash.setEnabled(false);
            txRemoveDonation.setVisibility(View.VISIBLE);

            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, txRemoveDonation);
            CoreUtils.setClickableSpan(txRemoveDonation,
                getResources().getString(R.string.checkout_payment_removeDonationLink),
                getResources().getString(R.string.checkout_payment_removeDonation, getResources().getString(R.string.checkout_payment_removeDonationLink)),
                getResources().getColor(R.color.gray_light),
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (paymentsStepInterface != null) {
                            // Cash is re-enabled and the link hidden only once the returned task
                            // is completed with a true result; any other outcome leaves cash
                            // disabled.
                            paymentsStepInterface.askRemoveDonation().continueWith(new Continuation<Boolean, Void>() {

                                @Override
                                public Void then(Task<Boolean> task) {
                                    if (task.isCompleted() && task.getResult().booleanValue()) {
                                        btnCash.setEnabled(true);
                                        txRemoveDonation.setVisibility(View.GONE);
                                    }
                                    return null;
                                }
                            });
                        }
                    }
                });
        }
    }

    /**
     * Acts only when isDelivery or removeConfirmationInfo is true; otherwise the info view keeps
     * its current state. clearAnimation stops an earlier fade before a new one starts.
     */
    public void prepareConfirmationInfo(boolean showDeliveryFee, boolean isDelivery, String deliveryFee, boolean removeConfirmationInfo) {
        confirmationInfoView.clearAnimation();
        if (isDelivery || removeConfirmationInfo) {
            if (showDeliveryFee) {
                confirmationInfoView.showInfo(
                    getResources().getString(R.string.cart_sendConfirmation_deliveryFeeMessage),
                    deliveryFee,
                    removeConfirmationInfo);

                // A view that is already visible only gets its text updated; a hidden one is made
                // visible at alpha 0 and brought to full alpha with a zero-length animation.
                if (confirmationInfoView.getVisibility() == View.GONE) {
                    confirmationInfoView.setAlpha(0);
                    confirmationInfoView.setVisibility(View.VISIBLE);
                    // setListener(null) clears the hide-on-end listener that a fade-out may have
                    // left on this view's animator, which would otherwise set the view GONE at the
                    // end of this fade-in.
                    confirmationInfoView.animate().setListener(null).alpha(1).setDuration(0).start();
                }
            } else {
                // Fades out over 100 ms and only then sets GONE, so the view keeps its space in
                // the layout during the fade.
                confirmationInfoView.animate().setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        confirmationInfoView.setVisibility(View.GONE);
                    }
                }).alpha(0).setDuration(100).start();
            }
        }
    }


    /**
     * The FAQ link is captured when the listener is set; calling again replaces both the text and
     * the target address.
     */
    public void prepareLabels(String cashLabel, String faqText, final String faqLink) {
        btnCash.setCustomText(cashLabel);
        txFAQLink.setText(faqText);
        txFAQLink.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                Intent intent = IntentFactory.createBrowserIntent(faqLink);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * True when a saved card is selected or cash is selected; the different-card and plain credit
     * card buttons set selectedCardIndex to -1, so they alone do not count.
     */
    public boolean hasSelections() {
        return selectedCardIndex != -1 || btnCash.isSelected();
    }

    /**
     * Clears indexes and collapses the card area without touching views; callers rebuild the
     * buttons right after.
     */
    private void resetState() {
        selectedCardIndex = -1;
        defaultCardIndex = -1;
        cardContainerOpened = false;
    }

    /**
     * Places the link at child position index + 1, just below the card button, because card
     * buttons sit at child positions equal to their tags. Removing it first avoids adding a view
     * that still has a parent, which addView rejects.
     */
    private void addMarkDefaultView(int index) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = bigMargin;
        params.gravity = Gravity.CENTER;
        removeMarkDefaultView(false);
        cardsContainer.addView(txMarkDefaultCardLink, index + 1, params);
        // Resized after the insertion is laid out so measuring the link and the heights uses the
        // new children.
        cardsContainer.post(new Runnable() {
            @Override
            public void run() {
                resizeCardsContainer(cardContainerOpened, false);
            }
        });
    }

    /**
     * Does nothing when the link is not attached; only the animate case schedules a resize, so
     * callers passing false must resize themselves.
     */
    private void removeMarkDefaultView(boolean animate) {
        if (txMarkDefaultCardLink.getParent() != null) {
            ((ViewGroup) txMarkDefaultCardLink.getParent()).removeView(txMarkDefaultCardLink);
            if (animate) {
                cardsContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        resizeCardsContainer(cardContainerOpened, false);
                    }
                });
            }
        }
    }

    /**
     * Rebuilds every child of cardsContainer from the list, so any selection or make-default link
     * shown before is lost. The CoreUtils reordering runs first so each button's tag equals its
     * position in the list that cards refers to.
     */
    private void buildCardsLayout(List<CardDetails> cards, boolean isCollapsed) {
        CoreUtils.moveDefaultItemToFront(cards);
        showMainContainer();
        cardsContainer.removeAllViews();

        // With no saved cards a single credit card button tagged 0 is shown. Selecting it calls
        // toggleSelection(false, 0), and since 0 >= cards.size() of 0, selectedCardIndex becomes
        // -1; the callback gets CREDIT_CARD with a null card.
        if (cards.size() == 0) {
            final LormevoActionButton button = buildLormevoActionButton(getResources().getString(R.string.checkout_payment_creditCard), true);
            button.setTag(0);
            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    toggleSelection(false, 0);
                    if (paymentsStepInterface != null) {
                        paymentsStepInterface.choosePaymentType(PaymentsStepInterface.PaymentType.CREDIT_CARD, null);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_size));
            params.bottomMargin = bigMargin;

            cardsContainer.addView(button, params);
            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, button);

            txExpandCollapse.setVisibility(GONE);
            btnAddCard.setVisibility(GONE);

        } else {
            // Add original cards
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_size));
            params.bottomMargin = bigMargin;

            for (int i = 0; i < cards.size(); i++) {
                CardDetails cardDetails = cards.get(i);

                // If several cards are saved the last one wins, since later indexes overwrite
                // earlier ones.
                if (cardDetails.isSaved()) {
                    defaultCardIndex = i;
                }
                // The label shows the last four characters of the holder value, so every holder
                // must be at least four characters long or substring throws.
                LormevoActionButton button = buildLormevoActionButton(getContext().getString(R.string.checkout_payment_existingCreditCard_new,cardDetails.getHolder().substring(cardDetails.getHolder().length() - 4)), true);
                button.setTag(i);
                int brandDrawable = DrawableUtils.getBrandDrawableRes(cardDetails);
                // A zero resource id means no brand icon, so the button keeps its default
                // drawables.
                if (brandDrawable != 0) {
                    button.setIcons(brandDrawable, brandDrawable);
                    button.setIconSize(-1, -1, false);
                }
                button.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        // The tag, not the child position, gives the card index, so inserted views
                        // such as the make-default link do not shift it.
                        int index = (int) v.getTag();
                        CardDetails selectedCardDetails = performCardSelection(index);
                        if (selectedCardDetails.hasCvvIssue()) {
                            paymentsStepInterface.enterCVV(selectedCardDetails);
                        }
                    }
                });
                cardsContainer.addView(button, params);
                FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, button);
            }

            // With no saved card the first card, at index 0, is treated as default.
            if (defaultCardIndex == -1 && cards.size() > 0) {
                defaultCardIndex = 0;
            }

            // With more than one card an extra different-card button is added, tagged
            // cards.size(). For three cards its tag is 3, so toggleSelection shows it selected but
            // sets selectedCardIndex to -1 and the callback gets CREDIT_CARD with no card.
            if (cards.size() > 1) {

                // button for paying with a card that is not in the list
                final LormevoActionButton button = buildLormevoActionButton(getResources().getString(R.string.checkout_payment_useDifferentCard), false);
                button.setTag(cards.size());
                button.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        int index = (int) v.getTag();
                        toggleSelection(false, index);
                        if (paymentsStepInterface != null) {
                            paymentsStepInterface.choosePaymentType(PaymentsStepInterface.PaymentType.CREDIT_CARD, null);
                        }
                    }
                });
                cardsContainer.addView(button, params);


                // Text is fitted into the screen width less four large margins, between
                // text_size_medium and text_size_nano, across cash, the new button, every text
                // child of the container and the expand link, so the sizes stay consistent.
                int maxBtnWidth = CoreUtils.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.large_margin) * 4;
                List<TextView> items = new ArrayList<>();
                items.add(btnCash);
                items.add(button);
                for (int i = 0; i < cardsContainer.getChildCount(); i++) {
                    if (cardsContainer.getChildAt(i) instanceof TextView)
                        items.add(((TextView) cardsContainer.getChildAt(i)));
                }
                items.add(txExpandCollapse);

                // The link text is set before fitting so its width is measured with the current
                // more or less wording.
                setCardsActionLinkText(cardContainerOpened);
                CoreUtils.fitTextSizeToAll(maxBtnWidth, getResources().getDimensionPixelSize(R.dimen.text_size_medium), getResources().getDimensionPixelSize(R.dimen.text_size_nano), items);
                FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, button);

                btnAddCard.setVisibility(GONE);
                txExpandCollapse.setVisibility(VISIBLE);
                // Each tap flips cardContainerOpened and animates the height; the listener is
                // replaced on every rebuild.
                txExpandCollapse.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        toggleCollapseCards(!cardContainerOpened);
                    }
                });


            } else {
                // With exactly one card the expand link is hidden and an add-card button reports
                // CREDIT_CARD with no card.
                txExpandCollapse.setVisibility(GONE);
                btnAddCard.setVisibility(VISIBLE);
                btnAddCard.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        if (paymentsStepInterface != null) {
                            paymentsStepInterface.choosePaymentType(PaymentsStepInterface.PaymentType.CREDIT_CARD, null);
                        }
                    }
                });

                int maxBtnWidth = CoreUtils.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.large_margin) * 4;
                List<TextView> items = new ArrayList<>();
                items.add(btnCash);
                items.add(btnAddCard);
                for (int i = 0; i < cardsContainer.getChildCount(); i++) {
                    if (cardsContainer.getChildAt(i) instanceof TextView)
                        items.add(((TextView) cardsContainer.getChildAt(i)));
                }
                CoreUtils.fitTextSizeToAll(maxBtnWidth, getResources().getDimensionPixelSize(R.dimen.text_size_medium), getResources().getDimensionPixelSize(R.dimen.text_size_nano), items);
            }

            // Only ever made visible here, so it stays visible after later rebuilds even when no
            // restaurant is selected.
            if (CoreManager.getInstance().hasRestaurantSelected()) {
                txPaymentsInfo.setVisibility(VISIBLE);
            }
        }

        // case when container size should be recalculated
        post(new Runnable() {
            @Override
            public void run() {
                resizeCardsContainer(cardContainerOpened, false);
            }
        });
    }

    private void scrollToEnd() {
        scrollContent.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * The parameter is the new open state; a call with the current state is ignored, so repeated
     * taps during one state change nothing.
     */
    private void toggleCollapseCards(boolean collapse) {
        if (cardContainerOpened != collapse) {
            cardContainerOpened = collapse;
            setCardsActionLinkText(collapse);
            resizeCardsContainer(collapse, true);
        }
    }

    /**
     * Swaps both the wording and the trailing arrow icon to match the open state.
     */
    private void setCardsActionLinkText(boolean opened) {
        txExpandCollapse.setText(opened ? getResources().getString(R.string.checkout_payment_lessLink) : getResources().getString(R.string.checkout_payment_moreLink));
        txExpandCollapse.setCompoundDrawablesWithIntrinsicBounds(0, 0, opened ? R.drawable.ic_collapse_arrow : R.drawable.ic_expand_arrow, 0);
    }

    /**
     * Requires a valid index into cards. The make-default link is shown under any card other than
     * the default one and removed when the default card is chosen; the card is then reported as a
     * CREDIT_CARD choice and returned to the caller.
     */
    private CardDetails performCardSelection(int index) {
        CardDetails card = cards.get(index);
        toggleSelection(false, index);

        if (defaultCardIndex == -1 || defaultCardIndex != index) {
            addMarkDefaultView(index);
        } else {
            // Always true here, since the first condition failing means defaultCardIndex is set
            // and equals index.
            if (defaultCardIndex != -1 && defaultCardIndex == index) {
                removeMarkDefaultView(true);
            }
        }

        if (paymentsStepInterface != null) {
            paymentsStepInterface.choosePaymentType(PaymentsStepInterface.PaymentType.CREDIT_CARD, card);
        }
        return card;
    }

    /**
     * Needs cards to be non-null. Each row is button_size plus bigMargin; the expanded height
     * holds every card plus the different-card row. For a 48 px button, a 16 px margin and three
     * cards: collapsed is 64 and expanded is 64 × 4 = 256.
     */
    private void resizeCardsContainer(boolean expand, boolean animate) {
        int collapsedHeight = getResources().getDimensionPixelSize(R.dimen.button_size) + bigMargin;
        // With zero or one card both heights match, so expanding changes nothing.
        int expandedHeight = cards.size() <= 1 ? collapsedHeight : collapsedHeight * (cards.size() + 1);
        // The make-default link's height and margin are added only when the selected card is past
        // index 0 and is not the default.
        if (selectedCardIndex > 0 && selectedCardIndex != defaultCardIndex) {
            expandedHeight += DisplayUtils.measureHeight(txMarkDefaultCardLink) + bigMargin;
        }

        // The animated path goes between the two computed heights for 200 ms; the other path sets
        // the layout height at once, which requires cardsContainer's parent to use LinearLayout
        // params.
        if (animate) {
            ValueAnimator animator;
            if (expand) {
                animator = ViewAnimations.INSTANCE.animateHeight(cardsContainer, collapsedHeight, expandedHeight);
            } else {
                animator = ViewAnimations.INSTANCE.animateHeight(cardsContainer, expandedHeight, collapsedHeight);
            }
            animator.setDuration(200);
            animator.start();
        } else {
            LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) cardsContainer.getLayoutParams();
            if (expand) {
                cardParams.height = expandedHeight;
            } else {
                cardParams.height = collapsedHeight;
            }
            cardsContainer.setLayoutParams(cardParams);
        }
    }


    /**
     * Despite its name, letterSpacingNeeded picks the style: true gives a left-aligned button with
     * radio drawables; false gives an all-caps centred button with no radio.
     */
    private LormevoActionButton buildLormevoActionButton(String label, boolean letterSpacingNeeded) {
        LormevoActionButton button = new LormevoActionButton(getContext());
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setFillColor(getResources().getColor(R.color.gray_bg));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium_small));
        button.setTextColor(getResources().getColorStateList(R.color.black_white_selector));
        button.setPadding(bigMargin, 0, bigMargin, 0);
        button.setHasKerning(true);
        // The label is trimmed so leading or trailing spaces in resource strings do not push the
        // text off its alignment.
        button.setCustomText(label.trim());
        if (letterSpacingNeeded) {
            button.setRadioDrawables(R.drawable.generic_radio, R.drawable.generic_radio_selected, R.drawable.generic_radio_disabled);
            button.setCompoundDrawablePadding(bigMargin);
            button.setIconSize(-1, -1, false);
        } else {
            button.setAllCaps(true);
            button.setGravity(Gravity.CENTER);
        }
        return button;
    }

    /**
     * Hides the buttons while the loader runs, and records the mode for isLoading.
     */
    @Override
    public void showLoading() {
        cntButtons.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
        loadingView.startLoading();
        isLoading = true;
    }

    /**
     * Restores the buttons and stops the loader; the runnable argument is not called here.
     */
    @Override
    public void hideLoading(Runnable runnable) {
        cntButtons.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        loadingView.stopLoading();
        isLoading = false;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Only deselects cash; card buttons and selectedCardIndex keep their state.
     */
    public void clearSelection() {
        btnCash.setSelected(false);
    }

    /**
     * For cash, all card buttons are deselected and the index cleared. Otherwise the button whose
     * tag matches the parameter, which shadows the field, is selected and the rest cleared. The
     * field stores the index only when it is below cards.size(), so the different-card button and
     * the empty-list button leave it at -1; this path needs cards to be set.
     */
    public void toggleSelection(boolean selectCash, int selectedCardIndex) {
        if (selectCash) {
            btnCash.setSelected(true);
            for (int i = 0; i < cardsContainer.getChildCount(); i++) {
                View childAt = cardsContainer.getChildAt(i);
                if (childAt instanceof LormevoActionButton) {
                    childAt.setSelected(false);
                }
            }
            this.selectedCardIndex = -1;
        } else {
            btnCash.setSelected(false);
            for (int i = 0; i < cardsContainer.getChildCount(); i++) {
                View childAt = cardsContainer.getChildAt(i);

                if (childAt instanceof LormevoActionButton) {
                    if (selectedCardIndex == ((int) childAt.getTag())) {
                        //We have tag in order to take care, in case there are dynamic, added views in middle of buttons
                        childAt.setSelected(true);
                    } else {
                        childAt.setSelected(false);
                    }
                }
            }
            this.selectedCardIndex = (selectedCardIndex >= cards.size()) ? -1 : selectedCardIndex;
        }
    }

    /**
     * Returns null when nothing or a non-card button is selected, or when the index no longer fits
     * the current list.
     */
    private CardDetails getSelectedCard() {
        if (selectedCardIndex != -1 && cards != null && selectedCardIndex < cards.size()) {
            return cards.get(selectedCardIndex);
        }
        return null;
    }

    /**
     * Refresh cards with new order and default option
     */
    public void refreshCards(List<CardDetails> originalList, boolean isOpened, int selectedCardIndex, boolean isCollapsed) {
        cards = originalList;
        cardContainerOpened = !isOpened;
        buildCardsLayout(cards, isCollapsed);
        // A selection from the caller is replayed through performCardSelection, so the callback is
        // notified again and the make-default link placed, and the button is then scrolled into
        // view.
        if (selectedCardIndex != -1) {
            performCardSelection(selectedCardIndex);
            displayInView(selectedCardIndex);
        }
    }

    public boolean hasCards() {
        return cards != null && !cards.isEmpty();
    }

    /**
     * Finds the button whose tag equals the index; if none matches, nothing is scrolled.
     */
    private void displayInView(final int delayIndex) {
        final Rect scrollBounds = new Rect();
        // The scroll view's bounds are read now, while the button's screen position is read in a
        // posted runnable after layout.
        scrollContent.getHitRect(scrollBounds);


        View selectedView = null;
        for (int i = 0; i < cardsContainer.getChildCount(); i++) {
            View childAt = cardsContainer.getChildAt(i);

            if (childAt instanceof LormevoActionButton && delayIndex == (int) childAt.getTag()) {
                selectedView = childAt;
                break;
            }
        }

        if (selectedView != null) {
            final View finalSelectedView = selectedView;
            post(new Runnable() {
                @Override
                public void run() {
                    int[] loc = new int[2];
                    finalSelectedView.getLocationOnScreen(loc);
                    // Scrolls only when the button's top is at or below the bottom of those
                    // bounds, by the overshoot plus the button's height so the whole button comes
                    // into view.
                    if (loc[1] >= scrollBounds.bottom) {
                        scrollContent.smoothScrollBy(0, loc[1] - scrollBounds.bottom + finalSelectedView.getHeight());
                    }
                }
            });
        }
    }

    /**
     * Adds the error view to cntButtons' parent, detaching it first so a repeated call does not
     * add a view that already has a parent, and hides the buttons; showMainContainer undoes both.
     */
    public void showNoConnectionView() {

        ViewGroup parent = (ViewGroup) cntButtons.getParent();
        removeNoConnectionView();
        parent.addView(noConnectionView);
        cntButtons.setVisibility(GONE);
    }

    private void removeNoConnectionView() {
        if (noConnectionView.getParent() != null) {
            ((ViewGroup) noConnectionView.getParent()).removeView(noConnectionView);
        }
    }

    /**
     * Called at the start of each card rebuild, so new content always replaces a showing
     * connection error.
     */
    private void showMainContainer() {
        cntButtons.setVisibility(VISIBLE);
        removeNoConnectionView();
    }

    /**
     * Replaces the callback without rebuilding; existing listeners read the field when tapped, so
     * they use the new one.
     */
    public void setPaymentsStepInterface(PaymentsStepInterface paymentsStepInterface) {
        this.paymentsStepInterface = paymentsStepInterface;
    }
}
