/*
 * Looks up drawables among the application's resources, either by id or by a name built from a
 * card's brand, always through the application context from CoreManager. Both brand lookups share
 * one path: the brand is turned into a resource name and resolved with getIdentifier. Adding a
 * drawable with the matching name is therefore enough for a new brand to be found.
 */
package com.evleto.android.core.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.CardDetails;

import java.util.Locale;

/**
 * Drawables from the app's resources, and the artwork of card brands.
 */
public class DrawableUtils {

    private DrawableUtils() {}

    public static Drawable getDrawable(int resId) {
        return CoreManager.getInstance().getApplication().getResources().getDrawable(resId);
    }

    /**
     * The drawable "card_<brand>" (brand lower-cased, for example card_visa), or 0 when the app has
     * none for the card's brand.
     */
    public static int getBrandDrawableRes(CardDetails card) {
        return brandResource("card_", card);
    }

    /**
     * The small badge "card_icon_<brand>", or 0 when the app has none for the card's brand.
     */
    public static int getBrandIconRes(CardDetails card) {
        return brandResource("card_icon_", card);
    }

    private static int brandResource(String prefix, CardDetails card) {
        // Without a card or a brand no lookup is made, and 0 is returned, the same value
        // getIdentifier gives when no drawable has the name.
        if (card == null || TextUtils.isEmpty(card.getBrand())) {
            return 0;
        }
        Context context = CoreManager.getInstance().getApplication();
        // Trims, lower-cases with Locale.US so the result doesn't depend on the device language,
        // and turns each run of other characters into one underscore: brand "American Express"
        // with prefix card_ gives card_american_express.
        String name = prefix + card.getBrand().trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
