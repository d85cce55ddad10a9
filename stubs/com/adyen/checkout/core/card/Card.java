// Stand-in for Adyen Checkout 2.x (payment SDK; see Cards): plain card data, any field of which may
// be left out.
package com.adyen.checkout.core.card;

public class Card {
    private String number;
    private Integer expiryMonth;
    private Integer expiryYear;
    private String securityCode;

    private Card() {}

    String getNumber() {
        return number;
    }

    Integer getExpiryMonth() {
        return expiryMonth;
    }

    Integer getExpiryYear() {
        return expiryYear;
    }

    String getSecurityCode() {
        return securityCode;
    }

    public static class Builder {
        private final Card card = new Card();

        public Builder setNumber(String number) {
            card.number = number;
            return this;
        }

        public Builder setExpiryDate(int expiryMonth, int expiryYear) {
            card.expiryMonth = expiryMonth;
            card.expiryYear = expiryYear;
            return this;
        }

        public Builder setSecurityCode(String securityCode) {
            card.securityCode = securityCode;
            return this;
        }

        public Card build() {
            return card;
        }
    }
}
