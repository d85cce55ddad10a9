package com.evleto.android.core.ui.home;

/**
 * The order types the home screen offers, as service areas and venues name them ("delivery",
 * "pickup", "order_to_table", "explore", "reservations").
 */
public class HomeOrderTypeView {

    public enum HomeOrderType {
        DELIVERY, PICKUP, ORDER_TO_TABLE, EXPLORE, RESERVATIONS, NA;

        /**
         * Case and underscores are ignored, so "orderToTable" is ORDER_TO_TABLE; any other name is
         * NA.
         */
        public static HomeOrderType fromString(String name) {
            if (name != null) {
                for (HomeOrderType type : values()) {
                    if (type != NA && type.name().replace("_", "").equalsIgnoreCase(name.replace("_", ""))) {
                        return type;
                    }
                }
            }
            return NA;
        }
    }
}
