/*
 * Shows saved payment cards as a vertical stack of buttons, or a no-connection view with a retry
 * action in their place. setCards rebuilds the buttons and then shrinks every label to a common
 * size that fits the available width. Tapping a button opens a Remove/Cancel dialog. Choosing
 * Remove hands that button's card to the registered CardDeleteListener; the list itself does not
 * remove the button. The single error view is created once and moved in and out of the layout as
 * needed.
 */
package com.evleto.android.core.ui.widgets.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.ui.home.NoConnectionView;
import com.evleto.android.core.ui.home.Reloadable;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.DrawableUtils;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.ArrayList;
import java.util.List;

public class CreditCardsListView extends LinearLayout {
    /**
     * The big_margin dimension serves both as the gap below each button and as each button's
     * horizontal padding.
     */
    private final int margin;
    private CardDeleteListener listener;
    /**
     * Only setCards changes this; showing or hiding the error view leaves it as it was.
     */
    private boolean hasCards;

    private NoConnectionView noConnectionView;

    public CreditCardsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        margin = (int) getResources().getDimension(R.dimen.big_margin);

        // Built once and reused, so the retry action set later is the only thing that changes
        // between error screens.
        noConnectionView = NoConnectionView.create(context, R.layout.no_connection_1);
        styleNoConnectionView(noConnectionView);
    }

    private void styleNoConnectionView(NoConnectionView noConnectionView) {
        noConnectionView.setTitle(getResources().getString(R.string.settings_cards_error));
        noConnectionView.getTryButton().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_medium));
        noConnectionView.getTryButton().setAllCaps(true);
    }

    public void setCards(List<CardDetails> cards) {
        // This also removes the error view if it is showing; a null or empty list leaves the
        // layout empty and marks hasCards as false.
        removeAllViews();
        if(cards == null || cards.isEmpty()) {
            hasCards = false;
            return;
        }
        // CoreUtils.moveDefaultItemToFront is applied to the caller's own list before the buttons
        // are built, so the buttons follow the resulting order.
        CoreUtils.moveDefaultItemToFront(cards);
        hasCards = true;

        int buttonSize = getResources().getDimensionPixelSize(R.dimen.button_size);
        // One LayoutParams object is shared by every button, so all of them have the same height
        // and bottom margin.
        LinearLayout.LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, buttonSize);
        buttonParams.bottomMargin = margin;

        for(int i = 0 ; i < cards.size() ; i++) {
            CardDetails currentCard = cards.get(i);
            // The label puts the last four characters of getHolder in bold, together with the
            // brand, into the format string and parses the result as HTML; a holder "AB123456"
            // yields "<b>3456</b>". Holders shorter than four characters make substring throw.
            LormevoActionButton cardBtn = createButton(Html.fromHtml(getContext().getString(R.string.checkout_payment_existingCreditCard,
                    TextUtils.concat("<b>", currentCard.getHolder().substring(currentCard.getHolder().length() - 4), "</b>"),
                    currentCard.getBrand())), TextView.BufferType.SPANNABLE);

            // The click handler reads the card back from the view's tag rather than from the loop.
            cardBtn.setTag(currentCard);

            final int iconRes = DrawableUtils.getBrandIconRes(currentCard);
            // A resource id of 0 means no brand icon, so the button keeps no badge.
            if (iconRes != 0) {
                cardBtn.setBadgeIcon(iconRes, iconRes);
                cardBtn.setBadgeLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
            }

            cardBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    CardDetails cardDetails = (CardDetails) v.getTag();
                    showDeleteDialog(cardDetails);
                }
            });

            addView(cardBtn, buttonParams);

            FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, cardBtn);
        }

        // The width available to the text is the screen width minus four large margins.
        int width = CoreUtils.getScreenWidth() - (4 * getResources().getDimensionPixelSize(R.dimen.large_margin));
        List<TextView> views = new ArrayList<>();
        // Only children that are TextView instances take part in the text fitting.
        for (int j = 0; j < getChildCount(); j++) {
            if (getChildAt(j) instanceof TextView) {
                views.add((TextView) getChildAt(j));
            }
        }
        int textSizeMedium = getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        int nano = getResources().getDimensionPixelSize(R.dimen.text_size_nano);

        // Every collected label is fitted between text_size_medium as the upper size and
        // text_size_nano as the lower size.
        CoreUtils.fitTextSizeToAll(width, textSizeMedium, nano, views);
    }

    public boolean hasCards() {
        return hasCards;
    }

    private void showDeleteDialog(final CardDetails card) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        String[] options = new String[] {
                getResources().getString(R.string.settings_cards_remove),
                getResources().getString(R.string.misc_cancel)
        };

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The indices match the order of the options array: 0 is Remove and 1 is Cancel;
                // with no listener set, Remove only closes the dialog.
                switch (i) {
                    case 0:
                        dialogInterface.dismiss();
                        if(listener != null) {
                            listener.onDeleteCardRequested(card);
                        }
                        break;
                    case 1:
                        dialogInterface.dismiss();
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        // A touch outside the dialog does not close it, so the user has to pick one of the two
        // options.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private LormevoActionButton createStyledButton() {
        LormevoActionButton cardBtn = new LormevoActionButton(getContext());
        cardBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        cardBtn.setFillColor(getResources().getColor(R.color.gray_bg));
        cardBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_medium));
        cardBtn.setTextColor(getResources().getColorStateList(R.color.black_white_selector));
        // Horizontal padding only; the fixed button height sets the vertical size.
        cardBtn.setPadding(margin, 0, margin, 0);
        return cardBtn;
    }

    private LormevoActionButton createButton(Spanned text, TextView.BufferType type) {
        LormevoActionButton cardBtn = createStyledButton();
        cardBtn.setText(text, type);
        return cardBtn;
    }

    /**
     * Displays the error screen and removes all of the card buttons from this layout
     *
     * @param retrier executed when the network connection retry button is clicked
     */
    public void showNoConnection(Reloadable retrier) {
        // The card buttons are dropped but hasCards keeps its last value.
        removeAllViews();
        noConnectionView.setConnectionRetrier(retrier);
        // A view can have only one parent and addView throws if the view is still attached
        // elsewhere, so it is detached first.
        if (noConnectionView.getParent() != null) {
            ((ViewGroup) noConnectionView.getParent()).removeView(noConnectionView);
        }
        addView(noConnectionView);
    }

    public void hideNoConnection() {
        // Only the error view is removed; the card buttons come back only through another call to
        // setCards.
        if (noConnectionView.getParent() != null) {
            ((ViewGroup) noConnectionView.getParent()).removeView(noConnectionView);
        }
    }

    /**
     * Replaces any earlier listener; null is allowed because the dialog checks for it before
     * forwarding a removal.
     */
    public void setOperationListener(CardDeleteListener listener) {
        this.listener = listener;
    }

    public interface CardDeleteListener {
        void onDeleteCardRequested(CardDetails card);
    }
}
