// Stand-in for Braintree Android 2.x (payment SDK; see BraintreeFragment): the card data to
// tokenize. Any field may be left out (a CVV alone, for instance).
package com.braintreepayments.api.models;

public class CardBuilder {
    private String cardNumber;
    private String expirationDate;
    private String cvv;
    private boolean validate;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    /** MM/YY or MM/YYYY. */
    public CardBuilder expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    /** When set, the number and the expiration date must both be given. */
    public CardBuilder validate(boolean validate) {
        this.validate = validate;
        return this;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getCvv() {
        return cvv;
    }

    public boolean isValidate() {
        return validate;
    }
}
