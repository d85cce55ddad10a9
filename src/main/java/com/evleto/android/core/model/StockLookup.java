/*
 * Maps stock keys to StockInfo records and rates items, order lines and whole orders by the worst
 * status found. resolveStatus finds one record for an item or an item option. statusOf combines an
 * item with its chosen options, and statusOfOrder combines every active line. Records must be
 * registered before lookups, and a missing record counts as NORMAL.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import com.evleto.android.core.ref.ItemRef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockLookup {
   private Map<String, StockInfo> entries = new HashMap<>();
   /**
    * enabled and threshold are stored and returned here, but the lookup methods of this class do
    * not read them.
    */
   private boolean enabled = false;
   private int threshold = -2;

   /**
    * A later record with the same key replaces the earlier one.
    */
   public void register(StockInfo info) {
      entries.put(info.getKey(), info);
   }

   public StockInfo.Status resolveStatus(MenuItem2 item, ModifierGroup group, MenuOption option) {
      StockInfo info = null;
      StockInfo.Status status = StockInfo.Status.NORMAL;

      // For an option, the key joins the item code, the group key suffix and the option id with
      // dashes: code "P10", group "menu::sizes" and option 2 give "P10-sizes-2". The option's own
      // key is tried next.
      if (group != null && option != null && item.getCode() != null) {
         String[] categories = group.getKey().split("::");
         String key = item.getCode();
         if (group.getKeySuffix() != null) {
            key += "-" + group.getKeySuffix() + "-" + option.getId();
         }

         if (entries.containsKey(key)) {
            info = entries.get(key);
         } else if (!TextUtils.isEmpty(option.getKey()) && entries.containsKey(option.getKey())) {
            info = entries.get(option.getKey());
         }
      } else {
         // Check for the item code
         String key = item.getCode();

         // This item path is also taken when the item code is null, which skips every lookup and
         // leaves NORMAL; otherwise the code is tried before the item name.
         if (key != null) {
            if (entries.containsKey(key)) {
               info = entries.get(key);
            }

            // Check for the name if there is no entry found for a code and the name is not null
            if (info == null && !TextUtils.isEmpty(item.getName()) && entries.containsKey(item.getName())) {
               info = entries.get(item.getName());
            }
         }
      }

      if (info != null) {
         status = info.getStatus();
      }

      return status;
   }

   public StockInfo.Status statusOf(OrderLine line) {
      StockInfo.Status status = StockInfo.Status.NORMAL;

      MenuItem2 item = line.getMenuItem();
      if (item != null) {
         // Check the status of the menu item first and iterate over selections;
         // when status is NONE, the item is out of stock and options do not matter
         status = resolveStatus(item, null, null);

         // Options are checked only when the item is not already out of stock and reports option
         // stock.
         if (status != StockInfo.Status.NONE && item.hasOptionStock()) {

            // Check all modifier selections for contributing stock-out notices
            Map<ItemRef, Selection> selections = line.getSelections();

            if (selections != null) {
               for (Selection selection : selections.values()) {
                  for (int id : selection.getSelections()) {
                     MenuOption option = selection.getChoice(id);

                     StockInfo.Status optionStatus = resolveStatus(item, selection.getRef().getItem(), option);

                     if (optionStatus.getCode() > status.getCode()) {
                        status = optionStatus;
                     }

                     // This break leaves only the inner loop; later selections are still visited
                     // but cannot raise the result past NONE.
                     if (status == StockInfo.Status.NONE) {
                        break;
                     }
                  }
               }
            }

         }

      }

      return status;
   }

   public StockInfo.Status statusOfOrder(UserAccount order) {
      StockInfo.Status status = StockInfo.Status.NORMAL;

      // An order with no active lines is NORMAL, and the loop stops at the first line rated NONE.
      List<OrderLine> orders = order.getActiveItems();

      for (OrderLine line : orders) {
         StockInfo.Status optionStatus = statusOf(line);
         if (optionStatus.getCode() > status.getCode()) {
            status = optionStatus;
         }

         if (status == StockInfo.Status.NONE) {
            break;
         }
      }

      return status;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public int getThreshold() {
      return threshold;
   }

   public void setThreshold(int threshold) {
      this.threshold = threshold;
   }
}
