/*
 * Venue service bits; matches is true when this flag's bit is set, so mask 3 matches
 * LIMITED_SERVICE and NO_SERVICE.
 */
package com.evleto.android.core.model;

public enum ServiceFlags {
  LIMITED_SERVICE(1), NO_SERVICE(2), FULL_ONLINE_PAYMENTS(16), PRINTER_WARNINGS(32), FREE_DELIVERY(64);

  private int mask;

  ServiceFlags(int mask) {
    this.mask = mask;
  }

  public boolean matches(int serviceMask) {
    return (serviceMask & mask) != 0;
  }
}
