/*
 * A card entry form with fields for the number, expiry month, expiry year and CVV, plus a checkbox
 * to make the card default. Text watchers guide input as it is typed: a valid 16-digit number
 * moves focus to the month, a valid two-digit month moves it to the year, and a valid two-digit
 * year moves it to the CVV. An invalid two-character month or year has its just-typed characters
 * removed. Pressing done on the CVV passes the number, the MM/YY date and the CVV to the
 * SubmitCardInterface. isCreditCardValid runs the full check, marks each field and shows a toast.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evleto.android.core.R;
import com.evleto.android.core.format.CardValidator2;
import com.evleto.android.core.ui.widgets.HipCardEditText;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.ToastUtils;
import com.lormevo.android.widgets.HipEditText;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class CardFormView extends FrameLayout {

    private HipCardEditText txCardNumber;

    private HipEditText txExpirationMonth;
    private HipEditText txExpirationYear;
    private HipEditText txCVV;

    private CheckBox ckMakeDefault;

    /**
     * Receives the CVV done action and stays null until setSubmitCardInterface is called; while it
     * is null, done does nothing.
     */
    private SubmitCardInterface submitCardInterface;

    public CardFormView(Context context) {
        this(context, null);
    }

    public CardFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.credit_card_form, this);

        txCardNumber = findViewById(R.id.cfv_card_number);

        txExpirationMonth = findViewById(R.id.cfv_expiration_month);
        txExpirationYear = findViewById(R.id.cfv_expiration_year);
        txCVV = findViewById(R.id.cfv_cvv);
        ckMakeDefault = findViewById(R.id.ccf_check);

        // The done action passes the raw field values without running isCreditCardValid, so any
        // validation is up to the onSubmit implementation.
        CoreUtils.setOnDoneAction(txCVV, new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if (submitCardInterface != null) {
                    submitCardInterface.onSubmit(
                            getCardNumber(),
                            getExpirationDate(),
                            getCVV()
                    );
                }
            }
        });
        txCVV.setDrawableRightClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCVV();
            }
        });
        ckMakeDefault.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

        txCardNumber.addTextWatcher(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the error is set or cleared as the user types; see
                // verifyCardNumber for the 16-character rule.
                verifyCardNumber(s.toString());
            }
        });

        // Listener on changes of text
        txExpirationMonth.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tags the range this edit inserted with a SpanObject, so afterTextChanged knows
                // which characters were just added. For a pure deletion count is zero, so a later
                // delete of that range removes nothing.
                txExpirationMonth.getEditableText().setSpan(new SpanObject(start, count), start, start + count, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any earlier error highlight is cleared on each edit; isCreditCardValid sets it
                // again when needed.
                txExpirationMonth.setErrorBg(null);
                // Months 2 to 9 have one digit, so a lone first digit above 1 is padded: typing 5
                // becomes 05. A non-digit leaves firstValue at 0 and is not padded.
                if (s.length() == 1) {
                    int firstValue = 0;
                    try {
                        firstValue = Integer.parseInt(s.subSequence(0, 1).toString());

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    if (firstValue > 1) {
                        // The insert edits the same Editable from inside the watcher, so the
                        // callbacks run again for the new text. month is read afterwards, so it
                        // includes the padding.
                        s.insert(0, "0");
                    }
                }
                String month = s.toString();
                // Every pending SpanObject is removed so marks don't pile up across edits. Only
                // when the text has two characters that isValidMonth rejects is the marked range
                // deleted. For example, typing 1 then 4 gives 14 with the mark at start 1, count
                // 1; if 14 is rejected, the 4 is dropped and 1 remains.
                SpanObject[] spansToRemove = s.getSpans(0, s.length(), SpanObject.class);
                for (SpanObject spanToRemove : spansToRemove) {
                    if (month.length() == 2 && !CardValidator2.isValidMonth(month)) {
                        s.delete(spanToRemove.start, spanToRemove.start + spanToRemove.count);
                    }
                    s.removeSpan(spanToRemove);
                }


                // month holds the text from before any deletion, so focus moves on only when the
                // two typed characters were accepted.
                if (month.length() == 2 && CardValidator2.isValidMonth(month)) {
                    txExpirationYear.requestFocus();
                }
            }
        });

        txExpirationYear.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same marking as the month field: it records where this edit inserted text.
                txExpirationYear.getEditableText().setSpan(new SpanObject(start, count), start, start + count, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                txExpirationYear.setErrorBg(null);
                String year = s.toString();
                int length = s.length();
                SpanObject[] spansToRemove = s.getSpans(0, length, SpanObject.class);
                for (SpanObject spanToRemove : spansToRemove) {
                    // A two-character year that isValidYear rejects loses the characters just
                    // typed. Other lengths keep their text, and the marks are cleared either way.
                    if (year.length() == 2 && !CardValidator2.isValidYear(year)) {
                        s.delete(spanToRemove.start, spanToRemove.start + spanToRemove.count);
                    }
                    s.removeSpan(spanToRemove);
                }
                if (year.length() == 2 && CardValidator2.isValidYear(year)) {
                    txCVV.requestFocus();
                }
            }
        });

        txCVV.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The CVV has no live checks; typing only clears the error highlight.
                txCVV.setErrorBg(null);
            }
        });

        prepareAutofill();
    }

    /**
     * Makes the checkbox visible; isMakeDefault reads its checked state regardless of visibility.
     */
    public void showMakeDefault() {
        ckMakeDefault.setVisibility(View.VISIBLE);
    }

    public boolean isMakeDefault() {
        return ckMakeDefault.isChecked();
    }

    public void showKeyboard() {
        txExpirationYear.requestFocus();
        CoreUtils.showKeyboardOnFocus(txCardNumber.getTextView());
    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields are marked
     * at once. The combined expiry check runs only when month and year each pass on their own, and
     * a failure then marks both. For a non-empty card number with no detected card type, errorText
     * becomes the not-supported message. The single toast shows whichever errorText is current at
     * the end. Returns true only if every check passes.
     */
    public boolean isCreditCardValid() {
        boolean isValid = true;
        String errorText = getContext().getString(R.string.paymentForm_invalidErrorText);

        if (CardValidator2.isValidMonth(txExpirationMonth.getText().toString())) {
            txExpirationMonth.setErrorBg(null);
        } else {
            txExpirationMonth.setErrorBg(errorText);
            isValid = false;
        }

        if (CardValidator2.isValidYear(txExpirationYear.getText().toString())) {
            txExpirationYear.setErrorBg(null);
        } else {
            txExpirationYear.setErrorBg(errorText);
            isValid = false;
        }

        if (isValid) {
            if (!CardValidator2.isValidExpiry(txExpirationMonth.getText().toString(), txExpirationYear.getText().toString())) {
                txExpirationMonth.setErrorBg(errorText);
                txExpirationYear.setErrorBg(errorText);
                isValid = false;
            }
        }

        if (CardValidator2.isValidCvv(txCVV.getText().toString())) {
            txCVV.setErrorBg(null);
        } else {
            txCVV.setErrorBg(errorText);
            isValid = false;
        }

        if (CardValidator2.isValidCardNumber(getCardNumber())) {
            txCardNumber.setError(null);
        } else {
            // An empty number keeps the generic invalid message; only a typed number with no
            // recognised card type counts as not supported.
            if (!TextUtils.isEmpty(getCardNumber())) {
                if (CardValidator2.detectCardTypes(getCardNumber()).isEmpty()) {
                    errorText = getContext().getString(R.string.paymentForm_cardNotSupportedText);
                }
            }
            txCardNumber.setError(errorText);
            isValid = false;
        }

        if (!isValid) {
            ToastUtils.showTopToast(getContext(), errorText);
        }
        return isValid;
    }

    public void setSubmitCardInterface(SubmitCardInterface submitCardInterface) {
        this.submitCardInterface = submitCardInterface;
    }

    public String getCardNumber() {
        return txCardNumber.getText();
    }

    /**
     * Joins month and year with a slash, so 05 and 27 give 05/27; when both fields are empty the
     * result is the slash alone.
     */
    public String getExpirationDate() {
        return TextUtils.concat(txExpirationMonth.getText().toString(), "/", txExpirationYear.getText().toString()).toString();
    }

    public String getExpirationMonth() {
        return txExpirationMonth.getText().toString();
    }

    public String getExpirationYear() {
        return txExpirationYear.getText().toString();
    }

    public String getCVV() {
        return txCVV.getText().toString();
    }

    /**
     * Inflates the CVV help layout without attaching it and shows it as a long custom toast.
     */
    private void showCVV() {
        ToastUtils.showCustomToast(getContext(), LayoutInflater.from(getContext()).inflate(R.layout.cvv_info_layout, this, false), Toast.LENGTH_LONG, 0);
    }

    // Helper to validate credit card
    private void verifyCardNumber(String s) {
        // Only exactly 16 characters triggers validation and the focus jump. Any other length,
        // longer input included, clears the error, so numbers of other lengths are checked only by
        // isCreditCardValid.
        if (s.length() == 16) {
            if (CardValidator2.isValidCardNumber(s)) {
                txCardNumber.setError(null);
                txExpirationMonth.requestFocus();
            } else {
                txCardNumber.setError(getContext().getString(R.string.paymentForm_invalidErrorText));
            }
        } else {
            txCardNumber.setError(null);
        }
    }

    private void prepareAutofill() {
        // Autofill hints and importance flags exist only from API level 26, so older devices skip
        // this step. The card number hint is set on the inner text view of the custom field.
        if (Build.VERSION.SDK_INT >= 26) {
            txCardNumber.getTextView().setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_NUMBER);
            txCardNumber.getTextView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

            txExpirationMonth.setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH);
            txExpirationMonth.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

            txExpirationYear.setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR);
            txExpirationYear.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

            txCVV.setAutofillHints(View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE);
            txCVV.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
    }

    /**
     * Marker span that records where an edit inserted text and how many characters it added;
     * afterTextChanged reads it back to delete that range.
     */
    private class SpanObject {
        public SpanObject(int start, int count) {
            this.start = start;
            this.count = count;
        }

        public int start;
        public int count;
    }

    /**
     * Callback for the CVV done action; date arrives in the month/year form built by
     * getExpirationDate.
     */
    public interface SubmitCardInterface {
        void onSubmit(String cardNumber, String date, String cvv);
    }
}
