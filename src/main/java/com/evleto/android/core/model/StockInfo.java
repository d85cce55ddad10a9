/*
 * Stock record for one item or option, stored by StockLookup under its key, with a status whose
 * code ranks severity.
 */
package com.evleto.android.core.model;

public class StockInfo {
   /**
    * Codes rise with severity: NORMAL 0, LOW 1, NONE 2; StockLookup keeps the higher code when it
    * combines statuses.
    */
   public enum Status {
      NORMAL(0),
      LOW(1),
      NONE(2);

      private int code;

      Status(int code) {
         this.code = code;
      }

      public int getCode() {
         return code;
      }

      public static Status fromCode(int code) {
         for (Status stockStatus : Status.values()) {
            if (stockStatus.getCode() == code) {
               return stockStatus;
            }
         }

         // Unknown codes fall back to NORMAL, so 5 yields NORMAL.
         return NORMAL;
      }
   }

   /**
    * Map key in StockLookup; it is matched against item codes, item names, option keys or
    * composite option keys.
    */
   private String key;
   private int quantity;
   private int reserved;
   private String itemName;
   private String itemCode;
   private int limit;
   private Status status;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public void setQuantity(int quantity) {
      this.quantity = quantity;
   }

   public void setReserved(int reserved) {
      this.reserved = reserved;
   }

   public void setItemName(String itemName) {
      this.itemName = itemName;
   }

   public void setItemCode(String itemCode) {
      this.itemCode = itemCode;
   }

   public void setLimit(int limit) {
      this.limit = limit;
   }

   public Status getStatus() {
      return status;
   }

   public void setStatus(Status status) {
      this.status = status;
   }
}
