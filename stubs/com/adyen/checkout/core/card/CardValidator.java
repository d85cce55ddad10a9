// Stand-in for Adyen Checkout 2.x (payment SDK; see Cards): checks what the user typed. A number
// needs 12 to 19 digits and a valid Luhn checksum; an expiry date is MM/YY or MM/YYYY, a real
// month and not in the past; a security code has 3 or 4 digits (4 for AMEX), and may be empty when
// it is not required. Input that may still become valid as the user types is PARTIAL.
package com.adyen.checkout.core.card;

import java.util.Calendar;

public class CardValidator {

    CardValidator() {}

    public enum Validity {
        VALID, PARTIAL, INVALID
    }

    public NumberValidationResult validateNumber(String number) {
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        if (!digits.matches("\\d*")) {
            return new NumberValidationResult(Validity.INVALID, null);
        }
        if (digits.length() < 12) {
            return new NumberValidationResult(Validity.PARTIAL, null);
        }
        if (digits.length() > 19 || !passesLuhn(digits)) {
            return new NumberValidationResult(Validity.INVALID, null);
        }
        return new NumberValidationResult(Validity.VALID, digits);
    }

    public ExpiryDateValidationResult validateExpiryDate(String expiryDate) {
        String text = expiryDate == null ? "" : expiryDate.trim();
        if (!text.matches("\\d{1,2}/(\\d{2}|\\d{4})")) {
            return new ExpiryDateValidationResult(text.matches("\\d{0,2}/?\\d{0,3}") ? Validity.PARTIAL : Validity.INVALID, null, null);
        }
        String[] parts = text.split("/");
        int month = Integer.parseInt(parts[0]);
        int year = Integer.parseInt(parts[1]) + (parts[1].length() == 2 ? 2000 : 0);
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        if (month < 1 || month > 12 || year < currentYear || (year == currentYear && month < currentMonth)) {
            return new ExpiryDateValidationResult(Validity.INVALID, null, null);
        }
        return new ExpiryDateValidationResult(Validity.VALID, month, year);
    }

    public SecurityCodeValidationResult validateSecurityCode(String securityCode, boolean isRequired, CardType cardType) {
        String code = securityCode == null ? "" : securityCode.trim();
        if (code.isEmpty()) {
            return new SecurityCodeValidationResult(isRequired ? Validity.PARTIAL : Validity.VALID, null);
        }
        String pattern = cardType == CardType.AMEX ? "\\d{4}" : "\\d{3,4}";
        if (code.matches(pattern)) {
            return new SecurityCodeValidationResult(Validity.VALID, code);
        }
        return new SecurityCodeValidationResult(code.matches("\\d{1,3}") ? Validity.PARTIAL : Validity.INVALID, null);
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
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

    public static class NumberValidationResult {
        private final Validity validity;
        private final String number;

        NumberValidationResult(Validity validity, String number) {
            this.validity = validity;
            this.number = number;
        }

        public Validity getValidity() {
            return validity;
        }

        /** The digits alone, when valid. */
        public String getNumber() {
            return number;
        }
    }

    public static class ExpiryDateValidationResult {
        private final Validity validity;
        private final Integer expiryMonth;
        private final Integer expiryYear;

        ExpiryDateValidationResult(Validity validity, Integer expiryMonth, Integer expiryYear) {
            this.validity = validity;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
        }

        public Validity getValidity() {
            return validity;
        }

        public Integer getExpiryMonth() {
            return expiryMonth;
        }

        /** Four digits, when valid. */
        public Integer getExpiryYear() {
            return expiryYear;
        }
    }

    public static class SecurityCodeValidationResult {
        private final Validity validity;
        private final String securityCode;

        SecurityCodeValidationResult(Validity validity, String securityCode) {
            this.validity = validity;
            this.securityCode = securityCode;
        }

        public Validity getValidity() {
            return validity;
        }

        public String getSecurityCode() {
            return securityCode;
        }
    }
}
