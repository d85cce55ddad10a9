/*
 * Builds Firebase Analytics events for screens, addresses, shop lists, shop details, cart
 * additions and checkout. Each event fills a Bundle from its arguments and from session state,
 * which is read through CoreManager at call time. One instance, created when the class loads,
 * holds the FirebaseAnalytics handle. Most public track methods put their own fields into a fresh
 * Bundle, let private helpers append location, expedition, group order, visit or shop fields, and
 * end in dispatchEvent. trackItem ends in trackEvent instead, which adds restaurant and login
 * fields. Both exits return silently when the handle is null.
 */
package com.evleto.android.core.utils.analytics.gtm;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.AddressFormatter;
import com.evleto.android.core.format.CheckoutWarnings;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.RangeTable;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.model.TagRegistry;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.ui.home.HomeListType;
import com.evleto.android.core.utils.PriceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AnalyticsTracker {
    /**
     * Created during class initialisation, so CoreManager must already hold the application when
     * this class is first used.
     */
    private static final AnalyticsTracker instance = new AnalyticsTracker();
    private FirebaseAnalytics firebaseAnalytics;
    private AnalyticsTracker() {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance( CoreManager.getInstance().getApplication());;
    }
    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Returns a new, stateless Style on each call. Its colours are read from the application
     * resources whenever asked, so they need an initialised CoreManager.
     */
    public Style getStyle() {
        return new Style();
    }

    /**
     * The colours the app's own screens are drawn in.
     */
    public static class Style {
        public int getTextColor() {
            return CoreManager.getInstance().getApplication().getResources().getColor(R.color.subtitle_text);
        }

        public int getBackgroundColor() {
            return CoreManager.getInstance().getApplication().getResources().getColor(R.color.white);
        }
    }

    /**
     * Sends id, name, price and parent category. When getCategory(false) yields no section, both
     * category fields are empty strings rather than missing. Going through trackEvent also appends
     * the restaurant and user base fields.
     */
    public void trackItem(AnalyticsEvent event, MenuItem2 item) {
        MenuSection parent = item.getCategory(false);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, item.getName());
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item.getId());
        params.putString("category_external_key", parent != null ? parent.getKey() : "");
        params.putString("category_name", parent != null ? parent.getName() : "");
        params.putDouble(FirebaseAnalytics.Param.PRICE, item.getPrice());
        trackEvent(event, params);
    }

    /**
     * The base fields are written into the caller's own bundle, replacing any same-named keys it
     * already held. Unlike dispatchEvent, this writes no Logcat line.
     */
    public void trackEvent(AnalyticsEvent event, Bundle bundle) {
        if (firebaseAnalytics == null) {
            return;
        }
        addBaseParams(bundle);
        firebaseAnalytics.logEvent(event.toString(), bundle);
    }

    /**
     * Screen events carry visit fields, plus group order fields when the session has a
     * payment-method order. They carry no address or shop fields.
     */
    public void trackScreenOpened(String screenType, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screenType", screenType);
        bundle.putString("screenName", screenName);
        addVisitParams(bundle);
        addGroupOrderParams(bundle);

        getInstance().dispatchEvent(AnalyticsEvent.DHH_SCREEN_OPENED, bundle);
    }

    /**
     * The given address takes precedence over the session customer in addAddressParams. The error
     * event passes null, so it carries the session customer's location, if any.
     */
    public void trackAddressSubmitted(Address3 address, String locationMethod) {
        getInstance().trackEventWithPairs(AnalyticsEvent.DHH_ADDRESS_SUBMITTED, address, new Pair<String, String>("locationMethod", locationMethod));
    }

    public void trackAddressError(String errorMessage) {
        getInstance().trackEventWithPairs(AnalyticsEvent.DHH_ADDRESS_ERROR_SHOWN, null, new Pair<String, String>("errorMessage", errorMessage));
    }

    /**
     * Shown and total counts are both branches.size() here. The null category makes the category
     * and channel fields read "all".
     */
    public void trackShopListLoaded(List<Branch> branches, TagRegistry tagRegistry, HomeListType listType,
                                    OrderType orderType) {
        Bundle bundle = new Bundle();
        addShopListParams(bundle, branches, branches.size(), tagRegistry, listType, null);
        addAddressParams(bundle, null);
        addExpeditionType(bundle, orderType);

        getInstance().dispatchEvent(AnalyticsEvent.DHH_SHOP_LIST_LOADED, bundle);
    }

    /**
     * The total is supplied separately, so the counts can differ, for example shopQuantityShown 20
     * and shopQuantityTotal 57.
     */
    public void trackShopListUpdated(List<Branch> branches, int total, TagRegistry tagRegistry, HomeListType listType, String category, String searchTerm,
                                     OrderType orderType, String trigger) {
        Bundle bundle = new Bundle();
        bundle.putString("shopListTrigger", trigger);
        // With category "pizza" and search "pi", searchTerm is sent as an empty string. The term
        // is only sent when no category is selected.
        bundle.putString("searchTerm", category == null ? searchTerm : "");
        addShopListParams(bundle, branches, total, tagRegistry, listType, category);
        addAddressParams(bundle, null);
        addExpeditionType(bundle, orderType);

        getInstance().dispatchEvent(AnalyticsEvent.DHH_SHOP_LIST_UPDATED, bundle);
    }

    /**
     * Delivery figures are only worked out for a DELIVERY order on a product that supports
     * delivery. Otherwise minimum value, delivery time and fee stay 0, 0 and "". Both
     * currentRestaurant and selectedProduct must be non-null, because addShopParams reads them in
     * every case.
     */
    public void trackShopDetailsLoaded(Restaurant currentRestaurant, Product selectedProduct,
                                       String clickOrigin, boolean open, OrderType orderType) {
        Bundle bundle = new Bundle();
        DeliveryZone rangeTable = null;
        int deliveryTime = 0;
        double minimumValue = 0;
        String deliveryFee = "";
        if (orderType == OrderType.DELIVERY && selectedProduct.supportsDelivery()) {
            Address3 address = getSession().getCustomer();
            if (address != null) {
                // Picks the zone from the session customer's getAccuracy and getAltitude values,
                // the same ones addAddressParams sends as latitude and longitude.
                rangeTable = DeliveryZone.findZone(selectedProduct.getPortions(), address.getAccuracy(), address.getAltitude());
            }
            // Without a matching zone, the first portion is used, but only if it has no shape. A
            // first portion with a shape leaves the zone null, so all delivery fields keep their
            // defaults.
            if (rangeTable == null &&
                    selectedProduct.getPortions() != null &&
                    !selectedProduct.getPortions().isEmpty() &&
                    selectedProduct.getPortions().get(0).getShape() == null) {
                rangeTable = selectedProduct.getPortions().get(0);
            }
            if (rangeTable != null) {
                minimumValue = selectedProduct.getPortionPrice(rangeTable);
                deliveryTime = rangeTable.getSortOrder();
                Order2 primaryOrder = getSession().getPaymentMethod();
                RangeTable.Range range;
                // The fee range is chosen by the bill amount of the session's payment-method
                // order, computed with the true flag. When there is no such order, it is chosen by
                // 0.
                if (primaryOrder != null) {
                    range = rangeTable.findRange(PriceFormatter.computeBillAmount(primaryOrder, null, true));
                } else {
                    range = rangeTable.findRange(0);
                }
                if (range != null) {
                    // A range label wins over its price. Without a label, the price is formatted
                    // with two decimals in Locale.US, so 4.5 becomes "4.50" with a dot whatever
                    // the device locale.
                    if (!TextUtils.isEmpty(range.getLabel())) {
                        deliveryFee = range.getLabel();
                    } else {
                        deliveryFee = String.format(Locale.US, "%.2f", range.getPrice());
                    }
                }
            }
        }

        addAddressParams(bundle, null);
        addDefaultExpedition(bundle);
        addShopParams(bundle, currentRestaurant, selectedProduct);
        bundle.putString("shopClickOrigin", clickOrigin);
        bundle.putBoolean("shopOpen", open);
        bundle.putFloat("shopMinimumOrderValue", (float) minimumValue);
        bundle.putInt("shopDeliveryTime", deliveryTime);
        bundle.putString("shopDeliveryFee", deliveryFee);

        getInstance().dispatchEvent(AnalyticsEvent.DHH_SHOP_DETAILS_LOADED, bundle);
    }

    /**
     * Sends nothing when the session has no primary-order restaurant. Otherwise that restaurant's
     * selected product supplies the shop fields and must be non-null.
     */
    public void trackAddToCart(OrderLine orderLine) {
        Bundle bundle = new Bundle();
        Restaurant restaurant = getSession().getPrimaryOrder();
        if (restaurant == null) {
            return;
        }
        Product selectedProduct = restaurant.getSelectedProduct();

        addAddressParams(bundle, null);
        addDefaultExpedition(bundle);
        addShopParams(bundle, restaurant, selectedProduct);
        bundle.putBoolean("productDetails", orderLine.hasSelections());
        // The SKU comes from the resolved line item. It is an empty string when the line item or
        // its resolution is null.
        bundle.putString("productSku", orderLine.getLineItem() != null && orderLine.getLineItem().resolve() != null ? orderLine.getLineItem().resolve().getCode() : "");
        bundle.putInt("productQuantity", orderLine.getCount());
        bundle.putString("productName", orderLine.getMenuItem() != null ? orderLine.getMenuItem().getName() : "");
        bundle.putDouble("productUnitPrice", orderLine.getTotalPrice());
        bundle.putDouble("productUnitSalePrice", orderLine.getMenuItem() != null ? orderLine.getMenuItem().getSalePrice() : 0);

        getInstance().dispatchEvent(AnalyticsEvent.DHH_ADD_CART_CLICKED, bundle);
    }

    /**
     * Repeats the delivery zone lookup of trackShopDetailsLoaded without checking the order type.
     * It reports the bill amount computed with the false flag as cartValue, and sends nothing
     * without a primary-order restaurant.
     */
    public void trackCheckoutLoaded() {
        Bundle bundle = new Bundle();
        Restaurant restaurant = getSession().getPrimaryOrder();
        if (restaurant == null) {
            return;
        }
        Product selectedProduct = restaurant.getSelectedProduct();

        int deliveryTime = 0;
        double cartValue = 0;
        if (selectedProduct.supportsDelivery()) {
            Address3 address = getSession().getCustomer();
            DeliveryZone rangeTable = null;
            if (address != null) {
                rangeTable = DeliveryZone.findZone(selectedProduct.getPortions(), address.getAccuracy(), address.getAltitude());
            }
            if (rangeTable == null &&
                    selectedProduct.getPortions() != null &&
                    !selectedProduct.getPortions().isEmpty() &&
                    selectedProduct.getPortions().get(0).getShape() == null) {
                rangeTable = selectedProduct.getPortions().get(0);
            }
            // Delivery time and cart value stay 0 unless a zone resolves. Cart value also needs a
            // payment-method order, so a cart with no matching zone reports cartValue 0.
            if (rangeTable != null) {
                deliveryTime = rangeTable.getSortOrder();
                Order2 primaryOrder = getSession().getPaymentMethod();
                if (primaryOrder != null) {
                    cartValue = PriceFormatter.computeBillAmount(primaryOrder, null, false);
                }
            }
        }

        addAddressParams(bundle, null);
        addDefaultExpedition(bundle);
        addGroupOrderParams(bundle);
        addShopParams(bundle, restaurant, selectedProduct);
        bundle.putInt("shopDeliveryTime", deliveryTime);
        bundle.putDouble("cartValue",  cartValue);

        getInstance().dispatchEvent(AnalyticsEvent.DHH_CHECKOUT_LOADED, bundle);
    }

    /**
     * Pairs are written first and in order, so a later pair with the same key replaces an earlier
     * one. Address fields written afterwards replace any pair with the same name, such as
     * locationCity.
     */
    public void trackEventWithPairs(AnalyticsEvent event, Address3 address, Pair<String, String>... pairs) {
        Bundle bundle = new Bundle();
        for (Pair<String, String> pair : pairs) {
            bundle.putString(pair.first, pair.second);
        }
        addAddressParams(bundle, address);
        dispatchEvent(event, bundle);
    }

    /**
     * Logs the event and bundle to Logcat under tag GTM on every call, whatever CoreManager's
     * debug-log setting. It then forwards them without adding base fields.
     */
    public void dispatchEvent(AnalyticsEvent event, Bundle bundle) {
        if (firebaseAnalytics == null) {
            return;
        }
        Log.d("GTM", event +": "+ bundle);
        firebaseAnalytics.logEvent(event.toString(), bundle);
    }

    /**
     * With no primary-order restaurant or no cart, the restaurant fields are empty strings,
     * user_is_logged_in is false and user_flags is 0.
     */
    private void addBaseParams(Bundle params) {
        Restaurant restaurant = CoreManager.getInstance().getSession().getPrimaryOrder();
        UserInfo account = CoreManager.getInstance().getSession().getCart();
        params.putString("restaurant_id", restaurant != null ? restaurant.getRestaurantId() : "");
        params.putString("restaurant_name", restaurant != null ? restaurant.getName() : "");
        params.putBoolean("user_is_logged_in", account != null && account.isLoggedIn());
        params.putInt("user_flags", account != null ? account.getPaymentFlags() : 0);
    }

    /**
     * chainShops is the product count only when the restaurant reports several products, and 1
     * otherwise. currencyCode is always RON.
     */
    private void addShopParams(Bundle bundle, Restaurant restaurant, Product product) {
        bundle.putString("chainName", restaurant.getName());
        bundle.putString("chainId", restaurant.getRestaurantId());
        bundle.putInt("chainShops", restaurant.hasMultipleProducts() ?
                restaurant.getProducts().size() : 1);
        bundle.putString("shopId", product.getShopId());
        bundle.putString("shopName", product.getShopName());
        bundle.putString("currencyCode", "RON");
    }

    /**
     * locationCountry is fixed to RO here, and screen events add no address fields that could
     * replace it. userId is the cart's display name, or an empty string without a cart.
     */
    private void addVisitParams(Bundle bundle) {
        UserInfo account =  CoreManager.getInstance().getSession().getCart();
        bundle.putString("locationCountry", "RO");
        if (account != null) {
            bundle.putBoolean("userLoggedIn", account.isLoggedIn());
        } else {
            bundle.putBoolean("userLoggedIn", false);
        }
        bundle.putString("userId", account != null ? account.getDisplayName() : "");
        // Each call builds new formatters in the default locale and time zone. createdAt is
        // day/month/year with 24-hour time, and dayHour is the two-digit hour from 00 to 23.
        bundle.putString("createdAt", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        bundle.putString("dayHour", new SimpleDateFormat("HH").format(new Date()));
        bundle.putBoolean("firstVisit", CoreManager.getBooleanPref("FirstVisit", false));
    }

    /**
     * Adds nothing when the session has no payment-method order. Otherwise groupOrder comes from
     * isSeated and groupOrderId comes from getNote.
     */
    private void addGroupOrderParams(Bundle bundle) {
        Order2 primaryOrder =  CoreManager.getInstance().getSession().getPaymentMethod();
        if (primaryOrder != null) {
            bundle.putBoolean("groupOrder", primaryOrder.isSeated());
            bundle.putString("groupOrderStatus", getGroupOrderStatus(primaryOrder));
            bundle.putString("groupOrderId", primaryOrder.getNote());
        }
    }

    /**
     * A null order type falls back to the session order's getDiscount, and if that is also null no
     * key is written. DELIVERY maps to "delivery", PICKUP to "pick up" and anything else to
     * "other".
     */
    private void addExpeditionType(Bundle bundle, OrderType orderType) {
        if (orderType == null) {
            Order2 primaryOrder = CoreManager.getInstance().getSession().getPaymentMethod();
            if (primaryOrder != null) {
                orderType = primaryOrder.getDiscount();
            }
        }
        if (orderType != null) {
            bundle.putString("expeditionType",
                    orderType == OrderType.DELIVERY ? "delivery" :
                            orderType == OrderType.PICKUP ? "pick up" :
                                    "other");
        }
    }

    private void addDefaultExpedition(Bundle bundle) {
        addExpeditionType(bundle, null);
    }

    /**
     * An explicit address wins over the session customer, and when both are null no location
     * fields are written. Coordinates are sent as strings.
     */
    private void addAddressParams(Bundle bundle, Address3 address) {
        if (address == null) {
            address = CoreManager.getInstance().getSession().getCustomer();
        }
        if (address != null) {
            bundle.putString("locationAddress", AddressFormatter.formatWithTemplate(address,
                    AddressFormatter.formatNameAndCity,
                    CoreManager.getInstance().getApplication()));
            bundle.putString("locationCity", address.getState());
            bundle.putString("locationLat", String.valueOf(address.getAccuracy()));
            bundle.putString("locationLon", String.valueOf(address.getAltitude()));
            bundle.putString("locationCountry", TextUtils.isEmpty(address.getEntryCode()) ? "RO" : address.getEntryCode());
        }
    }

    /**
     * Collects chain and shop ids from the first ten branches, counts each tag key across all
     * branches, and reports the selected category. Ids are not deduplicated, so branches that
     * share a chain repeat its id.
     */
    private void addShopListParams(Bundle bundle, List<Branch> branches, int total,
                                   TagRegistry registry, HomeListType listType, String category) {
        List<String> chainIds = new ArrayList<>();
        List<String> shopIds = new ArrayList<>();
        Map<String, Integer> sectionMap = new HashMap<>();
        List<String> tagCounters = new ArrayList<>();
        for (Branch branch : branches) {
            // The cap counts ids, not branches seen. With 25 branches, chainIds and shopIds each
            // hold 10 ids while shopQuantityShown is still 25.
            if (chainIds.size() < 10) {
                chainIds.add(branch.getChainId());
            }
            if (shopIds.size() < 10) {
                shopIds.add(branch.getShopId());
            }
            if (branch.getTags() == null) {
                continue;
            }
            for (Tag tag : branch.getTags()) {
                if (sectionMap.containsKey(tag.getKey())) {
                    sectionMap.put(tag.getKey(), sectionMap.get(tag.getKey()) + 1);
                } else {
                    sectionMap.put(tag.getKey(), 1);
                }
            }
        }
        // Tags are listed in registry order, including tags no branch carries. If two branches
        // carry Pizza's key and none carry Sushi's, channelIndex is "Pizza:2,Sushi:0". Branch tags
        // missing from the registry are dropped, and a null registry leaves channelIndex empty.
        if (registry != null) {
            for (Tag tag : registry.getAllTags()) {
                if (sectionMap.containsKey(tag.getKey())) {
                    tagCounters.add(tag.getName() + ":" + sectionMap.get(tag.getKey()));
                } else {
                    tagCounters.add(tag.getName() + ":0");
                }
            }
        }
        if (category == null) {
            bundle.putString("shopCategorySelectedQuantity", "all");
            bundle.putString("shopCategorySelected", "all");
            bundle.putString("channel",  "all");
        } else {
            bundle.putString("shopCategorySelectedQuantity", "1");
            bundle.putString("shopCategorySelected", category);
            bundle.putString("channel", category);
        }
        bundle.putString("shopFilteringSelected", "all");

        bundle.putString("channelIndex", TextUtils.join(",", tagCounters));
        bundle.putString("shopIds", TextUtils.join(",", shopIds));
        bundle.putString("chainIds", TextUtils.join(",", chainIds));
        bundle.putString("shopSortingSelected", "distance");
        bundle.putInt("shopQuantityShown", branches.size());
        bundle.putInt("shopQuantityTotal", total);
        // A null list type writes no key, and any type other than NEARBY is reported as
        // favourites.
        if (listType != null) {
            bundle.putString("shopListType", listType == HomeListType.NEARBY ? "nearby" : "favourites");
        }
    }

    /**
     * The seat whose id equals the order's comment is skipped. allCachedUsers stays true only when
     * no other seat is examined, and allAssignedUsers only when every other seat has a valid
     * cache. The checks run in order: recently checked out gives completed, then no other seats
     * gives started, then all valid gives payed, and anything else gives pending. For example, one
     * valid and one invalid seat gives pending. Non-seated or null orders give "".
     */
    private String getGroupOrderStatus(Order2 order) {
        if (order == null || !order.isSeated()) {
            return "";
        }
        boolean allCachedUsers = true;
        boolean allAssignedUsers = true;
        for (UserAccount users : order.getAllSeats()) {
            if (users.getId().equals(order.getComment())) {
                continue;
            }
            if (!users.isCacheValid()) {
                allCachedUsers = false;
                allAssignedUsers = false;
            } else {
                allCachedUsers = false;
            }
        }
        if (CheckoutWarnings.isRecentlyCheckedOut(order)) {
            return "completed";
        } else if (allCachedUsers) {
            return "started";
        } else if (allAssignedUsers) {
            return "payed";
        } else {
            return "pending";
        }
    }

    private CheckoutScreen getSession() {
        return CoreManager.getInstance().getSession();
    }

    /**
     * Firebase receives the toString name, not the constant name. SEND_ORDER and DHH_TRANSACTION
     * both map to ecommerce_purchase, so they arrive as the same event.
     */
    public enum AnalyticsEvent {
        VIEW_ITEM("view_item"),
        ADD_TO_ORDER("add_to_cart"),
        SEND_ORDER("ecommerce_purchase"),
        INSTALL("install_app"),
        VIEW_RESTAURANT("view_restaurant"),
        VIEW_CART("view_cart"),
        DHH_SCREEN_OPENED("screen_opened"),
        DHH_ADDRESS_SUBMITTED("address_submitted"),
        DHH_ADDRESS_ERROR_SHOWN("address_error_shown"),
        DHH_SHOP_LIST_LOADED("shop_list_loaded"),
        DHH_SHOP_LIST_UPDATED("shop_list_updated"),
        DHH_SHOP_DETAILS_LOADED("shop_details_loaded"),
        DHH_ADD_CART_CLICKED("add_cart_clicked"),
        DHH_CHECKOUT_LOADED("checkout_loaded"),
        DHH_TRANSACTION("ecommerce_purchase"),
        DHH_TRANSACTION_FAILED("transaction_failed");

        String eventName;

        AnalyticsEvent(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public String toString() {
            return eventName;
        }
    }

}
