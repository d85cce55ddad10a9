package com.evleto.android.core.ui.home;

/**
 * The order types the home screen offers, under the names the server gives them.
 */
public class HomeOrderTypeView {

    public enum HomeOrderType {
        DELIVERY("delivery"),
        PICKUP("pickup"),
        ORDER_TO_TABLE("orderToTable"),
        EXPLORE("explore"),
        RESERVATIONS("reservations"),
        NA("");

        private final String name;

        HomeOrderType(String name) {
            this.name = name;
        }

        /**
         * An unknown or null name gives NA.
         */
        public static HomeOrderType fromString(String name) {
            for (HomeOrderType type : values()) {
                if (type != NA && type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return NA;
        }
    }
}
