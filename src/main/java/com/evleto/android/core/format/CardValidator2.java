/*
 * Checks payment-card input. detectCardTypes guesses brands from the first four digits.
 * isValidCardNumber requires exactly one guessed brand, a full 16-digit pattern for that brand and
 * a Luhn checksum. The other methods check the expiry month, a two-digit year and a three-digit
 * CVV against the current date from ServiceHours. Unparseable numbers fall back to -1, so they
 * fail the range checks.
 */
package com.evleto.android.core.format;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardValidator2 {

    public enum CardType {
        VISA,
        MASTERCARD,
        MAESTRO,
        INVALID
    }

    public static List<CardType> detectCardTypes(String str) {
        // Only look at the first 4 digits.
        String firstRawDigits = str.substring(0, Math.min(4, str.length()));

        List<CardType> types = new ArrayList<>();

        // find with an optional group means a lone leading 4 already counts as Visa, so partial
        // input is classified.
        Pattern visaRegex = Pattern.compile("^4([0-9]{3})?");
        Matcher visaMatcher = visaRegex.matcher(firstRawDigits);
        if (visaMatcher.find()) {
            types.add(CardType.VISA);
        }

        Pattern mcRegex = Pattern.compile("^5[1-5]([0-9]{2})?");
        Matcher mcMatcher = mcRegex.matcher(firstRawDigits);
        if (mcMatcher.find()) {
            types.add(CardType.MASTERCARD);
        }

        // This pattern is anchored at both ends. The 63 prefixes match only as the full 6304 or
        // 6390, while 50, 56–58 and 67 match from two digits on.
        Pattern maeRegex = Pattern.compile("^(5[0678]([0-9]{0,2})?|6304|6390|67([0-9]{0,2})?)$");
        Matcher maeMatcher = maeRegex.matcher(firstRawDigits);
        if (maeMatcher.find()) {
            types.add(CardType.MAESTRO);
        }

        return types;
    }

    public static boolean isValidCardNumber(String str) {
        List<CardType> types = detectCardTypes(str);
        boolean validType = false;
        // The three prefix ranges don't overlap, so the list holds zero or one type. An empty list
        // leaves validType false, and the && then skips the Luhn check.
        if (types.size() == 1) {
            CardType cardType = types.get(0);
            switch (cardType) {
                case VISA:
                    Pattern visaRegex = Pattern.compile("^4[0-9]{15}$");
                    Matcher visaMatcher = visaRegex.matcher(str);
                    validType = visaMatcher.find();
                    break;
                case MASTERCARD:
                    Pattern mcRegex = Pattern.compile("^5[1-5][0-9]{14}$");
                    Matcher mcMatcher = mcRegex.matcher(str);
                    validType = mcMatcher.find();
                    break;
                case MAESTRO:
                    Pattern maeRegex = Pattern.compile("^(5[0678][0-9]{2}|6304|6390|67[0-9]{2})[0-9]{12}$");
                    Matcher maeMatcher = maeRegex.matcher(str);
                    validType = maeMatcher.find();
                    break;
            }
        }

        return validType && passesLuhn(str);
    }

    private static boolean passesLuhn(String cardNumber) {
        // Only reached after a brand pattern matched, so every character is a digit and parseInt
        // can't fail.
        if (cardNumber.length() < 13 || cardNumber.length() > 16) {
            return false;
        }

        int sum = 0;
        // Walks from right to left and doubles every second digit, starting with the second from
        // the right.
        int parity = 1;
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int x = parity * Integer.parseInt(cardNumber.substring(i, i + 1));
            if (parity == 2) {
                parity = 1;
            } else {
                parity = 2;
            }

            // Adds the digits of a doubled value, e.g. 7 doubled is 14, giving 1 + 4 = 5. For
            // 4111111111111111, the eight plain 1s give 8, the seven doubled 1s give 14 and the
            // doubled 4 gives 8, for a total of 30, which passes.
            sum += x / 10 + x % 10;
        }

        return sum % 10 == 0;
    }

    public static boolean isValidExpiry(String month, String year) {
        int monthStr = -1;
        int yearStr = -1;
        try {
            monthStr = Integer.parseInt(month);
            yearStr = Integer.parseInt(year);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Two-digit years are read as 2000 + year, e.g. "27" means 2027. Any month from 1 to 12
        // with a later year passes at once.
        if (monthStr > 0 && monthStr < 13 && (2000 + yearStr) > ServiceHours.getInstance().getYear()) {
            return true;
        } else {
            // check more thoroughly - garbage will fail; the card's month counts from 1, the
            // calendar's from 0
            if (monthStr >= ServiceHours.getInstance().getMonth() + 1 && monthStr < 13) {
                yearStr += 2000;
                // In the current year, a card passes only from the current month on. Earlier years
                // always fail.
                if (yearStr == ServiceHours.getInstance().getYear()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isValidMonth(String monthStr) {
        int month = -1;
        try {
            month = Integer.parseInt(monthStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return month > 0 && month < 13;
    }

    public static boolean isValidYear(String yearStr) {
        int year = -1;
        try {
            year = Integer.parseInt(yearStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The current year passes here, unlike the first test in isValidExpiry, which needs a
        // later year.
        return (2000 + year) >= ServiceHours.getInstance().getYear();
    }

    public static boolean isValidCvv(String str) {
        // Exactly three digits, so four-digit codes are rejected.
        return str.matches("^[0-9]{3}$");
    }
}
