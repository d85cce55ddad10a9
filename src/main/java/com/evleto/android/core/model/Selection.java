/*
 * Keeps the list of chosen option ids for one modifier group, reached through an ItemRef whose
 * getItem returns the ModifierGroup. Ids are resolved to MenuOption objects through that group for
 * plain or spannable text output. StockLookup reads getSelections and getChoice to rate stock.
 * Insertion order is kept unless a writer is asked to sort.
 */
package com.evleto.android.core.model;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ref.ItemResolver;
import com.evleto.android.core.ui.widgets.StockTextView;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a set of selected choice ids for one reference
 */
public class Selection implements Serializable
{
   private static final long serialVersionUID = 1L;
   private static final String TAG = "au";

   private ItemRef ref;
   /**
    * Live list handed out by getSelections, so callers that change it change this selection.
    */
   private List<Integer> selectedIds;

   public Selection(ItemRef ref) {
      this.ref = ref;
      this.selectedIds = new ArrayList<>();
   }

   public Selection(String itemId, ItemResolver itemResolver) {
      this(new ItemRef(itemId, itemResolver));
   }

   /**
    * Shares the reference but copies the id list, so later edits to either copy's ids stay
    * separate.
    */
   public Selection(Selection copy) {
      this.ref = copy.ref;
      this.selectedIds = new ArrayList<>(copy.selectedIds);
   }

   public ItemRef getRef() {
      return ref;
   }

   public void addSelection(int choiceId) {
      selectedIds.add(choiceId);
   }

   public void removeSelection(int choiceId) {
      // Boxing the id removes by value; passing the plain int would remove by index.
      selectedIds.remove(Integer.valueOf(choiceId));
   }

   /**
    * Leaves exactly the given ids: current [3, 1] with [1, 5] becomes [3, 1, 5] after adding, then
    * [1, 5] after retainAll, so ids already held keep their old order ahead of new ones.
    */
   public void setSelections(List<Integer> choiceIds) {
      addAllSelections(choiceIds);

      // Remove any NOT in choice ids
      selectedIds.retainAll(choiceIds);
   }

   public void addAllSelections(List<Integer> choiceIds) {
      // Ids already held, and repeats within the input, are skipped.
      for (Integer id : choiceIds) {
         // Make sure this choice is added only once
         if (!selectedIds.contains(id)) {
            selectedIds.add(id);
         }
      }
   }

   public void clearSelections() {
      selectedIds.clear();
   }

   public List<Integer> getSelections() {
      return selectedIds;
   }

   public int indexOfChoice(int choiceId) {
      // Returns -1 when the reference resolves to no group.
      ModifierGroup group = ref.getItem();
      if (group == null) {
         return -1;
      }

      return group.indexOfChoice(choiceId);
   }

   /**
    * Returns true if there are at least one selections available
    */
   public boolean hasSelections() {
      return selectedIds.size() > 0;
   }

   public boolean isSelected(int choiceId) {
      return selectedIds.contains(choiceId);
   }

   public boolean containsChoice(MenuOption choice) {
      return choice != null && selectedIds.contains(choice.getId());
   }

   public MenuOption getChoice(int choiceId) {
      ModifierGroup group = ref.getItem();
      if (group == null) {
         return null;
      }
      return group.findChoice(choiceId);
   }

   public void writeTo(StringWriter writer, boolean sort) {
      boolean first = true;
      // Sorts a copy, so the stored order is unchanged; ids with no matching choice are skipped
      // and add no separator.
      List<Integer> selections = new ArrayList<>(selectedIds);

      if (sort) {
         Collections.sort(selections);
      }

      for (int id : selections) {
         MenuOption mo = getChoice(id);
         if (mo != null) {
            if (!first) {
               writer.append(", ");
            }
            first = false;
            writer.append(mo.resolveText(null));
         }
      }
   }

   public Spannable toSpannable(StockLookup stockInfo, MenuItem2 item, boolean sort) {
      return toSpannable(stockInfo, item, sort, null);
   }

   public Spannable toSpannable(StockLookup stockInfo, MenuItem2 item, boolean sort, DisplayContext context) {
      boolean first = true;
      List<Integer> selections = new ArrayList<>(selectedIds);

      if (sort) {
         Collections.sort(selections);
      }

      SpannableStringBuilder sb = new SpannableStringBuilder();
      CoreManager.getInstance().getApplication();
      for (int id : selections) {
         MenuOption mo = getChoice(id);
         if (mo != null) {
            if (!first) {
               sb.append(", ");
            }

            first = false;
            sb.append(mo.resolveText(context));
            if (stockInfo != null) {
               // When stock data is given, status text follows each choice's name, and the builder
               // StockTextView returns replaces sb for the rest of the loop.
               sb = StockTextView.buildStatusText(stockInfo.resolveStatus(item, getRef().getItem(), mo), sb, -1);
            }
         }
      }

      return sb;
   }

   /**
    * Order is ignored, so [2, 1] matches [1, 2]; lists of different length never match.
    */
   public boolean sameSelection(Selection otherSelection) {
      if (selectedIds.size() != otherSelection.getSelections().size()) {
         return false;
      }

      // Loop through each one we already have and compare against the other
      for (Integer myId : selectedIds) {
         boolean idFound = false;
         for (Integer otherId : otherSelection.getSelections()) {
            if (myId.equals(otherId)) {
               idFound = true;
               break;
            }
         }

         if (!idFound) {
            return false;
         }
      }

      return true;
   }
}
