/*
 * Builds display strings for an address from templates of placeholder tokens such as %Sa% or %Ci%.
 * Each token is replaced by one address field followed by ", ", or by nothing when that field is
 * empty. The constants and format methods pick a template. formatWithTemplate renders it line by
 * line through applyTemplate, drops lines that come out blank and joins the rest with newlines.
 * applyTemplate trims the trailing ", " so each line ends on its last field.
 */
package com.evleto.android.core.format;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address3;

import java.util.ArrayList;
import java.util.List;

public class AddressFormatter {
    /**
     * Tokens are joined with no separator because each filled token carries its own trailing ", ".
     */
    public static final String fullTemplate = TextUtils.concat("%Sa%", "%Sn%", "%Ba%", "%Ap%", "%Fl%", "%Ci%", "%St%", "%Zi%", "%Oi%").toString();
    /**
     * Same tokens as fullTemplate, with a newline that splits the result into two rendered lines.
     */
    public static final String multilineTemplate = TextUtils.concat("%Sa%", "%Sn%", "%Ba%", "%Ap%", "%Fl%", "\n", "%Ci%", "%St%", "%Zi%", "%Oi%").toString();

    public static final String formatNameOnly = TextUtils.concat("%Sa%", "%Sn%").toString();
    public static final String formatNameAndLine = TextUtils.concat("%Sa%", "%Sn%", "%Ba%", "%Ap%", "%Fl%").toString();
    public static final String formatNameAndCity = TextUtils.concat("%Sa%", "%Sn%", "%Ba%", "%Ap%", "%Fl%", "%Ci%").toString();
    public static final String formatBuildingMultiline = TextUtils.concat("%Ba%", "\n", "%Sa%", "%Sn%").toString();
    public static final String formatNameMultiline = TextUtils.concat("%Sa%", "%Sn%", "\n", "%Ci%").toString();
    public static final String formatCityName = TextUtils.concat("%Ci%", "%Sa%", "%Sn%").toString();

    public static String formatShort(Address3 address, Context context) {
        // Addresses with instructions start with the contact-name line. Others start with the
        // street line, followed by a line from getState.
        return formatWithTemplate(address, address.hasInstructions() ? formatBuildingMultiline : formatNameMultiline, context);
    }

    public static String formatFull(Address3 address, Context context) {
        return formatWithTemplate(address, fullTemplate, context);
    }

    public static String formatMultiline(Address3 address, Context context) {
        return formatWithTemplate(address, multilineTemplate, context);
    }

    public static String formatWithCountry(Address3 address, boolean isCountry, Context context) {
        // The isCountry variant adds a separate line for %Co%, filled from getUnit. Both variants
        // put %Oi% on its own last line.
        String template = isCountry ? TextUtils.concat("%Sa%", "%Sn%", "%Ba%", "\n", "%Ap%", "%Fl%", "%Ci%", "%St%", "%Zi%", "\n", "%Co%", "\n", "%Oi%").toString() :
                TextUtils.concat("%Sa%", "%Sn%", "%Ba%", "\n", "%Ap%", "%Fl%", "%Ci%", "%St%", "%Zi%", "\n", "%Oi%").toString();
        return formatWithTemplate(address,
                template,
                context);
    }

    public static String formatWithTemplate(Address3 address, String template, Context context) {
        // A null address gives an empty string, and the context is never used.
        if (address == null) {
            return "";
        }

        String[] lines = template.split("\n");
        // In multiline templates, a line whose tokens are all empty renders as "" and is dropped,
        // so no blank line or stray newline appears. Single-line templates are returned even when
        // empty.
        if (lines.length > 1) {
            List<String> parts = new ArrayList<>();
            for (String string : lines) {
                String content = applyTemplate(address, string, context);
                if (!TextUtils.isEmpty(content.trim())) {
                    parts.add(content);
                }
            }
            return TextUtils.join("\n", parts);
        }

        return applyTemplate(address, template, context);
    }

    private static String applyTemplate(Address3 address, String template, Context context) {
        Resources res = context.getResources();

        // The street may hold two newline-separated lines, and the second can fill %Oi% below.
        // With no street, a one-element array holding null makes address2[0] count as empty.
        String[] address2 = (address.getStreet() != null ? address.getStreet().split("\\n") : new String[1]);

        // The %Ap% prefix is the hotel-room abbreviation when the address has notes. Otherwise it
        // is the office abbreviation when a contact name is set, and the apartment abbreviation
        // when none is.
        String unitShort = address.hasNotes() ? res.getString(R.string.address_hotelRoom_short) :
                res.getString(TextUtils.isEmpty(address.getContactName()) ? R.string.address_apartment_short : R.string.address_office_short);

        String formatted = template
                .replace("%Sa%", (!TextUtils.isEmpty(address2[0]) ? TextUtils.concat(address2[0], ", ") : ""))
                .replace("%Sn%", (!TextUtils.isEmpty(address.getCity()) ? TextUtils.concat(res.getString(R.string.address_number_short), address.getCity(), ", ") : ""))
                .replace("%Ba%", (!TextUtils.isEmpty(address.getContactName()) ? TextUtils.concat(address.getContactName(), ", ") : ""))
                .replace("%Ap%", (!TextUtils.isEmpty(address.getLabel()) ? TextUtils.concat(unitShort, " ", address.getLabel(), ", ") : ""))
                .replace("%Fl%", (!TextUtils.isEmpty(address.getInstructions()) ? TextUtils.concat(res.getString(R.string.address_floor_short), address.getInstructions(), ", ") : ""))
                .replace("%Ci%", (!TextUtils.isEmpty(address.getState()) ? TextUtils.concat(address.getState(), ", ") : ""))
                .replace("%St%", (!TextUtils.isEmpty(address.getZip()) ? TextUtils.concat(address.getZip(), ", ") : ""))
                .replace("%Zi%", (!TextUtils.isEmpty(address.getCountry()) ? TextUtils.concat(address.getCountry(), ", ") : ""))
                .replace("%Co%", (!TextUtils.isEmpty(address.getUnit()) ? TextUtils.concat(address.getUnit(), ", ") : ""));

        // %Oi% prefers the phone number. Without one, the second street line is used only when the
        // street split into exactly two parts.
        if (!TextUtils.isEmpty(address.getPhoneNumber())) {
            formatted = formatted.replace("%Oi%", TextUtils.concat(address.getPhoneNumber(), ", "));
        } else if (address2.length == 2 && !TextUtils.isEmpty(address2[1])) {
            formatted = formatted.replace("%Oi%", TextUtils.concat(address2[1], ", "));
        } else {
            formatted = formatted.replace("%Oi%", "");
        }

        // Removes the one trailing ", " left by the last filled token, e.g. "A, B, " becomes "A,
        // B".
        if (formatted.lastIndexOf(", ") == formatted.length() - 2) {
            return formatted.substring(0, formatted.lastIndexOf(", "));
        }

        return formatted;
    }
}
