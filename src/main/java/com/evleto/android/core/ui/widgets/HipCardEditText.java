/*
 * Wraps a card number field in a bordered row with one icon per card brand, and formats the field
 * as the user types. A text watcher added in the constructor runs on every change: it first
 * narrows the visible brand icons to the types detected in the current text, then sets the text
 * again with spans on every fourth character. Because that setText fires the watcher a second
 * time, the formatting flag carries state between the two passes.
 */
package com.evleto.android.core.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.format.CardValidator2;
import com.evleto.android.core.format.CardValidator2.CardType;
import com.evleto.android.core.utils.SpacedTextSpan;
import com.lormevo.android.widgets.EditTextStyler;

import java.util.List;

/**
 * An editText that shows icons and formatting for credit cards.
 */
public class HipCardEditText extends LinearLayout {

    private EditText cardInput;
    private ImageView maestroIcon;
    private ImageView masterIcon;
    private ImageView visaIcon;
    private boolean formatting = false;

    public HipCardEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HipCardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.bg_edit_text);
        LayoutInflater.from(context).inflate(R.layout.hip_card_edit_text, this);
        cardInput = (EditText) findViewById(R.id.hcet_card);
        maestroIcon = (ImageView) findViewById(R.id.hcet_maestro);
        masterIcon = (ImageView) findViewById(R.id.hcet_master);
        visaIcon = (ImageView) findViewById(R.id.hcet_visa);

        // Setup the styling
        EditTextStyler.INSTANCE.setupEditText(cardInput, true,
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        setPressed(hasFocus);
                    }
                });

        cardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Also runs for the text set by formatCardNumber; that second pass refreshes the icons
            // again and only clears the formatting flag.
            @Override
            public void afterTextChanged(Editable s) {
                updateCardIcons();
                formatCardNumber(s);
            }
        });
    }

    /**
     * Adds a text watcher on this referenced EditText.
     *
     * @param watcher The watcher to add
     */
    public void addTextWatcher(TextWatcher watcher) {
        // The watcher is added after the internal formatting watcher, so it also sees the text set
        // again during formatting.
        cardInput.addTextChangedListener(watcher);
    }

    /**
     * Returns the card number.
     */
    public String getText() {
        // The spacing is made of spans, not characters, so it is not part of the returned string.
        return cardInput.getText().toString();
    }

    public View getTextView() {
        return cardInput;
    }

    /**
     * Shows an error if the provided String is not empty.
     *
     * @param error The error message to display
     */
    public void setError(String error) {
        // Only the background drawable changes; the message text itself is not displayed by this
        // view.
        if (!TextUtils.isEmpty(error)) {
            setBackgroundResource(R.drawable.bg_error_edit_text);
        } else {
            setBackgroundResource(R.drawable.bg_edit_text);
        }
    }

    /**
     * Updates the icons in the card editText.
     */
    private void updateCardIcons() {
        List<CardType> cardTypes = CardValidator2.detectCardTypes(cardInput.getText().toString());
        // When no type is detected, for example on empty input, all three icons stay visible.
        if (cardTypes.isEmpty()) {
            masterIcon.setVisibility(VISIBLE);
            maestroIcon.setVisibility(VISIBLE);
            visaIcon.setVisibility(VISIBLE);
        } else {
            // hide icons for non matching types
            masterIcon.setVisibility(cardTypes.contains(CardType.MASTERCARD) ? VISIBLE : GONE);
            maestroIcon.setVisibility(cardTypes.contains(CardType.MAESTRO) ? VISIBLE : GONE);
            visaIcon.setVisibility(cardTypes.contains(CardType.VISA) ? VISIBLE : GONE);
        }
    }

    /**
     * Formats the editText to add spaces between digits.
     *
     * @param s The editable object to add the spaces
     */
    private void formatCardNumber(Editable s) {
        int selectionEnd = cardInput.getSelectionEnd();
        // The flag breaks the recursion: the first call sets it and calls setText, which re-enters
        // the watcher and reaches the else branch that clears it.
        if (!formatting) {
            SpannableStringBuilder cardNumber = new SpannableStringBuilder(s.toString());
            int i;
            // With j < 15, spans land only on indices 3, 7 and 11, the 4th, 8th and 12th
            // characters; characters beyond the 15th index get no span. The check i <= s.length()
            // always holds here, since j < s.length().
            for (int j = 0; j < s.length(); j = i) {
                i = j + 1;
                if (i % 4 == 0 && i <= s.length() && j < 15) {
                    cardNumber.setSpan(new SpacedTextSpan(20), j, i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            formatting = true;
            cardInput.setText(cardNumber);
            // setText moves the cursor, so the earlier selection end is restored when it lay
            // inside the text; otherwise the cursor goes to the end.
            if (selectionEnd < s.length()) {
                cardInput.setSelection(selectionEnd);
            } else {
                cardInput.setSelection(s.length());
            }
        } else {
            formatting = false;
        }
    }
}
