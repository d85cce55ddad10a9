/*
 * Branch shows one restaurant location in the place lists, built on the inherited Product fields.
 * The two-argument constructor copies the product's fields and the restaurant's branding, label
 * colour, label name and tagline, then reads the restaurant's semicolon-separated option ids.
 * describeOptions and listOptionNames later turn those ids into names through a CuisineCatalog.
 * parseStyle can then overwrite the label and colour. The distance in meters is kept in the
 * inherited rating, which setDistanceMeters writes and getDistanceLabel formats.
 */
package com.evleto.android.core.data;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.image.ItemImage;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Cuisine;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.Hierarchical;
import com.evleto.android.core.model.KeyValue;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Venue2;
import com.evleto.android.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.List;

public class Branch
    extends Product
implements Hierarchical {

    /**
     * Set through setName3 and read by getName3 and getLogoUrl; the two-argument constructor puts
     * the square logo path here. It is kept apart from the inherited name that setName and getName
     * use.
     */
    private String name;

    /**
     * Written and read only through setDistance and getDistance; getDistanceLabel takes its value
     * from the rating instead.
     */
    private int distance;

    private Currency place;

    /**
     * Images for the location; getImage shows the first one. hasOptions and getImage call isEmpty
     * on this list, so setOptions must not be passed null.
     */
    private List<ItemImage> options;

    /**
     * Ids filled by parseOptionIds and resolved to names against a CuisineCatalog.
     */
    private List<Integer> optionIds;

    /**
     * Colour int taken from the restaurant's label colour, and replaced when parseStyle gets a
     * colour part.
     */
    private int color;

    private String label;

    private String subtitle;

    private String tag;

    /**
     * True when the screen width is at most 480. Only the no-argument constructor sets it.
     */
    private boolean compact;


    public Branch() {
        compact = CoreUtils.getScreenWidth()<=480;
        options = new ArrayList<>();
        optionIds = new ArrayList<>();
    }

    /**
     * Several setters run twice, and the later call wins. For example, price ends as
     * getPrice(), weight as getWeight(), volume as getVolume(), and name2 as the branding
     * title. optionIds comes only from parseOptionIds.
     */
    public Branch(Product product, Restaurant restaurant) {


        setName(product.getName());
        setName2(product.getName2());
        setPortions(product.getPortions());
        setGroups(product.getGroups());
        setSteps(product.getSteps());
        setGroups(product.getGroups());
        setBasePrice(product.getBasePrice());
        setPrice(product.getPrice());
        setPortions(product.getPortions());
        setPrice(product.getPrice());
        setExpressLunch(product.isExpressLunch(restaurant));
        setWeight(product.getWeight());
        setWeight(product.getWeight());
        setTags(product.getTags());
        setSteps(product.getSteps());
        setDescriptions(product.getDescriptions());

        setName3(restaurant.getBranding().getLogoSquarePath());
        setName2(restaurant.getBranding().getTitle());

        setVolume(product.getVolume());

        isAvailableFor(restaurant.getDefaultOrderType());

        // Rebuilds optionIds from the restaurant's text, dropping any earlier ids.
        parseOptionIds(restaurant.getOptionIdsText());

        setVolume(product.getVolume());

        setLevel(product.getLevel());


        // Starts with no images, so hasOptions is false and getImage gives an empty ItemImage
        // until setOptions is called.
        options = new ArrayList<>();

        this.color = restaurant.getLabelColor();
        this.label = restaurant.getLabelName();
        this.subtitle = restaurant.getTagline();

    }

    public void setName3(String name) {
        this.name = name;
    }

    public void setDistance(int distance) { this.distance = distance; }

    public String getName3() {
        return name;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * The branch's own name (the location's), as its row in the place lists shows it; the
     * restaurant's name when the location has none.
     */
    @Override
    public String getTitle() {
        // isEmpty treats null and "" alike, so both fall back to getName.
        return TextUtils.isEmpty(getShortName()) ? getName() : getShortName();
    }


    public String getDistanceLabel () {

        Resources res = CoreManager.getInstance().getApplication().getResources();

        // The cast truncates, so 99.9 meters counts as 99 and stays in the meter branch.
        int distance = (int) getRating();
        double distanceKm = getRating() / 1000.0;

        String distanceLabel;
        // Below 100 the whole meters are shown, e.g. 85 gives "85" plus the short meter string.
        // From 100 on, kilometres are shown to one decimal, e.g. 1240 gives "1.2" and 450 gives
        // "0.5". String.format uses the default locale, so the decimal separator can differ.
        if (distance < 100) {
            distanceLabel = TextUtils.concat(String.valueOf(distance),  " ", res.getString(R.string.misc_distance_meter_short)).toString();
        } else {
            distanceLabel = TextUtils.concat( String.format("%.1f", distanceKm),  " ", res.getString(R.string.misc_distance_kilometer_short)).toString();
        }

        return distanceLabel;
    }

    public void setPlace(Currency place) {
        this.place = place;
    }

    public Currency getPlace() {
        return place;
    }

    public void setOptions(List<ItemImage> options) {
        this.options = options;
    }

    public boolean hasOptions() {
        return !options.isEmpty();
    }


    @Override
    public ItemImage getImage() {

        // Never returns null while options is non-null; an absent image comes back as a fresh
        // empty ItemImage.
        return hasOptions()? options.get(0) : new ItemImage();
    }

    public void parseOptionIds(String option) {

        // A new list on each call, so parsing replaces the ids instead of adding to them; null or
        // empty text leaves the list empty.
        optionIds = new ArrayList<>();

        if (!TextUtils.isEmpty(option)) {

            // Split on ";": "3;x;7" gives [3, 7]. An empty middle part as in "3;;7" fails to parse
            // and is skipped. Trailing empty parts are dropped by split, and a part with spaces
            // such as " 7" fails too.
            String[] optionIdsParts = option.split("\\;");

            for (String optionIdsPart : optionIdsParts) {
                try {
                    Integer id = Integer.parseInt(optionIdsPart);
                    optionIds.add(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    public String describeOptions(CuisineCatalog cuisineCatalog) {

        StringBuilder builder = new StringBuilder();
        // Gives "" when the catalog or the ids are missing. Ids the catalog does not know are
        // skipped, so [3, 9, 7] with 9 unknown joins only two names with ", ".
        if (cuisineCatalog!=null && optionIds!=null) {

            for (Integer optionId : optionIds) {
                Cuisine cuisine = cuisineCatalog.getCuisine(optionId);
                if (cuisine != null) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }

                    builder.append(cuisine.getName());
                }
            }
        }

        return builder.toString();
    }


    public List<String> listOptionNames(CuisineCatalog cuisineCatalog) {

        List<String> optionNames = new ArrayList<>();

        // Same lookup as describeOptions, kept as a list; unknown ids are left out, so the list
        // can be shorter than optionIds.
        if (cuisineCatalog!=null && optionIds!=null) {

            for (Integer optionId : optionIds) {
                Cuisine cuisine = cuisineCatalog.getCuisine(optionId);
                if (cuisine != null) {
                    optionNames.add(cuisine.getName());
                }
            }
        }

        return optionNames;
    }


    public void parseStyle (String style) {

        try {
            if (!TextUtils.isEmpty(style)) {

                // Expects "label;colour", e.g. "Vegan;4CAF50" sets the label to "Vegan" and parses
                // "#4CAF50".
                String[] parts = style.split("\\;");

                // "_" as the first part keeps the current label
                if (parts.length > 0 && !"_".equals(parts[0])) {
                    label = parts[0];
                }

                if (parts.length > 1) {
                    // A "#" is added when missing. The label is set before this line, so a colour
                    // that parseColor rejects still leaves the new label in place.
                    color = Color.parseColor(parts[1].contains("#") ? parts[1]: TextUtils.concat("#",parts[1]).toString());
                }

            }
        } catch (Exception e ) {
            // Any failure only logs; the fields set before it keep their values.
            e.printStackTrace();
        }
    }

    public int getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }


    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /*
     * The place under the names the place list and pages use, on the fields the location parser
     * fills: the distance in rating, the review average in volume and the review count in level,
     * the phones in groups, the delivery zones in portions, the logo in name3 and the badge in
     * tag.
     */

    public List<DeliveryZone> getDeliveryZones() {
        return getPortions();
    }

    public List<KeyValue> getContacts() {
        return getGroups();
    }

    public Currency getCurrency() {
        return getPlace();
    }

    public String getDistanceText() {
        return getDistanceLabel();
    }

    public void setDistanceMeters(double meters) {
        setRating(meters);
    }

    public String getRatingText() {
        // Shows the average to one decimal, e.g. 4.04 gives "4.0", in the default locale.
        return String.format("%.1f", getVolume());
    }

    public int getRatingCount() {
        return getLevel();
    }

    public int getPickupTime() {
        return getPickupLeadTime();
    }

    public String getLogoUrl() {
        return name;
    }

    public String getBadgeUrl() {
        return tag;
    }

    public Address3 getGeoLocation() {
        return getAddress();
    }

    public String getBranchId() {
        return getLocationId();
    }

    public String getShopId() {
        return getLocationId();
    }

    /**
     * The restaurant the location belongs to.
     */
    public String getChainId() {
        return getName2();
    }

    /**
     * Names the restaurant the location belongs to, as the constructor does; null leaves it
     * without one.
     */
    public void setRestaurant(Restaurant restaurant) {
        setName2(restaurant != null ? restaurant.getBranding().getTitle() : null);
    }

    public boolean isDeliveryAvailable() {
        return supportsDelivery();
    }

    public boolean acceptsReservations() {
        // Checks the inherited capabilities for the reservation flag.
        return Venue2.VenueCapability.SUPPORT_RESERVATION.has(getCapabilities());
    }
}
