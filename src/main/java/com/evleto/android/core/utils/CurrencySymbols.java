package com.evleto.android.core.utils;

import android.util.Pair;

/**
 * Helpers for reading amounts formatted with a currency symbol.
 */
public class CurrencySymbols {

    public static boolean isNullOrEmpty(String string) {
        if (string == null || string.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Strips out the currency symbol from the string.
     *
     * @param amountText
     *            the amount text to strip
     * @param currencyCode
     *            the currency code to generate the symbols for
     * @return the string with the currencySymbol stripped out
     */
    public static final String stripCurrencySymbol(String amountText, String currencyCode) {
        // USD uses a prefix symbol. Every other code uses a suffix, which is either the euro sign
        // or the code itself.
        final String[] symbols = currencySymbolsFor(currencyCode);

        String symToLook = symbols[0];
        boolean isPrefix = true;

        if (symbols[0].length() == 0) {
            symToLook = symbols[1];
            isPrefix = false;
        }

        // A prefix is removed at its first occurrence, keeping the text on either side of it.
        // A suffix cuts the text at its first occurrence. For example, "12.50EUR"
        // becomes "12.50".
        if (amountText.contains(symToLook)) {
            final int index = amountText.indexOf(symToLook);
            if (isPrefix) {
                amountText = amountText.substring(0, index) + amountText.substring(index + symToLook.length());
            } else {
                amountText = amountText.substring(0, index);
            }
        }
        return amountText;
    }

    /**
     * Returns the prefix and postfix currency symbol for the specified currency
     * codes.
     *
     * @param currencyCode
     *            the currency code to return the currency symbol for. Expected
     *            are ISO 4217 currency codes.
     * @return the currency symbol for the currency code. If no symbol is
     *         available for the applied currency code the currency code is
     *         returned. An Array with two element is returned.The first element
     *         is the prefix symbol and the second is the postfix symbol.
     */
    private static final String[] currencySymbolsFor(String currencyCode) {
        String[] symbols = new String[2];

        // A null code throws here. Unknown codes use the code text itself as the suffix.
        if (currencyCode.equals("USD")) {
            symbols[0] = "$";
            symbols[1] = "";
        } else if (currencyCode.equals("EUR")) {
            symbols[0] = "";
            symbols[1] = "\u20ac";
        } else {
            symbols[0] = "";
            symbols[1] = currencyCode;
        }

        return symbols;
    }

    public static Pair<String, String> splitAmountAndCurrency(String amountWithCurrencySymbol) {
        Pair<String, String> result;
        String amount = "";
        String currencySymbol = "";
        // The text is split at the first whitespace. For example, "12.50 RON" gives ("12.50",
        // "RON"). With no space, the whole string is the amount and the symbol is "".
        String[] parts = amountWithCurrencySymbol.split("\\s");
        if (parts.length > 0) {
            amount = parts[0];
            currencySymbol = amountWithCurrencySymbol.substring(amount.length());
        }
        result = new Pair<>(amount.trim(), currencySymbol.trim());
        return result;
    }
}
