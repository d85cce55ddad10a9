// Stand-in for Braintree Android 2.x card tokenization (payment SDK; see BraintreeFragment). It
// checks only the fields it is given: the number (digits and Luhn checksum), the expiration date
// (a real month, not in the past) and the CVV (3 or 4 digits). Valid data gets a new nonce that
// carries the card's first and last four digits (as the gateway knows its card),
// refused data an ErrorWithResponse; either is handed to the fragment's listeners on the main
// thread.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class Card {

    public static void tokenize(final BraintreeFragment fragment, CardBuilder cardBuilder) {
        // These checks run here on the device. In Braintree's SDK the card goes to the gateway
        // unchecked, and the gateway refuses bad data in its reply.
        final String error = validate(cardBuilder);
        // As the gateway knows a nonce's card: its only digits are the card's first and last four.
        final String digits = error != null || TextUtils.isEmpty(cardBuilder.getCardNumber()) ? "" : cardBuilder.getCardNumber().replaceAll("[ -]", "");
        final String nonce = "tokencc_" + (digits.isEmpty() ? "" : digits.charAt(0) + digits.substring(digits.length() - 4)) + "_"
                + UUID.randomUUID().toString().replaceAll("[0-9-]", "");
        // The listeners are read when tokenize is called, and a result that no listener takes is
        // dropped. Braintree's fragment instead queues such callbacks and delivers them once a
        // matching listener is added.
        final List<BraintreeListener> listeners = fragment.getListeners();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : listeners) {
                    if (error != null && listener instanceof BraintreeErrorListener) {
                        ((BraintreeErrorListener) listener).onError(new ErrorWithResponse(error));
                    } else if (error == null && listener instanceof PaymentMethodNonceCreatedListener) {
                        ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(
                                new PaymentMethodNonce(nonce));
                    }
                }
            }
        });
    }

    /** Returns the reason the data is refused, or null. */
    static String validate(CardBuilder card) {
        String number = card.getCardNumber();
        String expiry = card.getExpirationDate();
        String cvv = card.getCvv();
        if (TextUtils.isEmpty(number) && TextUtils.isEmpty(expiry) && TextUtils.isEmpty(cvv)) {
            return "No card data given";
        }
        if (card.isValidate() && (TextUtils.isEmpty(number) || TextUtils.isEmpty(expiry))) {
            return "Credit card number and expiration date are required";
        }
        if (!TextUtils.isEmpty(number) && !isValidNumber(number.replaceAll("[ -]", ""))) {
            return "Credit card number is invalid";
        }
        if (!TextUtils.isEmpty(expiry) && !isValidExpiry(expiry.trim())) {
            return "Expiration date is invalid";
        }
        if (!TextUtils.isEmpty(cvv) && !cvv.trim().matches("\\d{3,4}")) {
            return "CVV is invalid";
        }
        return null;
    }

    private static boolean isValidNumber(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    private static boolean isValidExpiry(String expiry) {
        if (!expiry.matches("\\d{1,2}/(\\d{2}|\\d{4})")) {
            return false;
        }
        String[] parts = expiry.split("/");
        int month = Integer.parseInt(parts[0]);
        int year = Integer.parseInt(parts[1]);
        if (parts[1].length() == 2) {
            year += 2000;
        }
        if (month < 1 || month > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        return year > currentYear || (year == currentYear && month >= currentMonth);
    }
}
