/*
 * Receives a validated reservation, with its booking time in epoch milliseconds and the location's
 * name and id.
 */
package com.evleto.android.core.ui.reservation;

public interface ReservationSubmitListener {
    void submitReservation(String point, String name, String firstName, String company, String phone, String persons, boolean extra, boolean openTab, long timestamp, String notes, String point_id);
}
