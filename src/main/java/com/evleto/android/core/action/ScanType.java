/*
 * Maps scan-type strings to constants; fromValue checks every constant and returns NA for null or
 * any unknown value.
 */
package com.evleto.android.core.action;

public enum ScanType {
  TABLE("scanTableNumber"),
  HOTEL("scanHotel"),
  NA("N/A");

  private String value;

  ScanType(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

  public static ScanType fromValue(String value) {
    for (ScanType type : values()) {
      if (type.getValue().equals(value)) return type;
    }
    return NA;
  }
}
