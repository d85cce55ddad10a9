/*
 * Holds one group of menu options with its type, choices, service-type mask, pricing helper and
 * rule set. Choices are appended through addChoice, which can assign ids from list positions, and
 * are looked up by id through findChoice and indexOfChoice, which Selection calls. Display text
 * comes from TranslationResolver first and falls back to the label. Rule checks pass each
 * selection to ConditionSet. Up-sale pricing sums what the AmountCache reports across every
 * selection in the map.
 */
package com.evleto.android.core.model;

import android.content.Context;
import android.text.TextUtils;

import com.evleto.android.core.R;
import com.evleto.android.core.format.TranslationResolver;
import com.evleto.android.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModifierGroup
{


   public enum OptionType {
      NA(-1),
      SIZE(0),
      CHOOSE_ONE(1),
      CHOOSE_MANY(2),
      UP_SALE(3);

      private int code;

      OptionType(int code) {
         this.code = code;
      }

      public int getCode() {
         return code;
      }

      /**
       * Unknown codes map to NA, so 7 yields NA, the same as NA's own code of -1.
       */
      public static OptionType fromCode(int code) {
         for (OptionType t : values()) {
            if (t.getCode() == code) {
               return t;
            }
         }

         return NA;
      }
   }

   private int position;

   private String key;
   private String description;
   private String label;
   private OptionType type;
   private List<MenuOption> choices;
   private AmountCache priceCalculator;
   /**
    * Bit mask of Venue2.VenueCapability values; 0 means the group is offered for every order type.
    */
   private int serviceTypes;
   /**
    * Optional; when null, matchesRules accepts every selection map.
    */
   private ConditionSet rules;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = CoreUtils.takeBeforeDoubleSemicolon(key);
   }

   /**
    * A description for this group
    */
   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = CoreUtils.takeBeforeDoubleSemicolon(description);
   }

   public void setServiceTypes(int serviceTypes) {
      this.serviceTypes = serviceTypes;
   }

   public String getLabel() {
      return label;
   }

   /**
    * Get the display text for this group, falling back to the label
    */
   public String getDisplayText() {
      return resolveText(null);
   }

   /**
    * Returns the TranslationResolver name for this group when it is non-empty, otherwise the raw
    * label, which may itself be null or empty.
    */
   public String resolveText(DisplayContext ctx) {
      String overrideName = TranslationResolver.getInstance().resolveName(this, ctx);
      if (!TextUtils.isEmpty(overrideName)) {
         return overrideName;
      }

      return getLabel();
   }

   /**
    * Returns a localized name for user display of the group; size groups
    * and groups without a name use the serving size text
    */
   public String getDisplayName(Context context, DisplayContext ctx) {
      // Size groups always show the serving-size string whatever their label; other groups show it
      // only when both the translated name and the label are empty.
      if (getType() == OptionType.SIZE) {
         return context.getResources().getString(R.string.options_servingSize);
      }

      String text = resolveText(ctx);
      if (!TextUtils.isEmpty(text)) {
         return text;
      }

      return context.getResources().getString(R.string.options_servingSize);
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public OptionType getType() {
      return type;
   }

   public void setType(OptionType type) {
      this.type = type;
   }

   public List<MenuOption> getChoices() {
      // A group with no choices yet returns a new empty list that is not stored, so adding to it
      // registers nothing; addChoice is the way to add choices.
      return choices == null? new ArrayList<MenuOption>(): choices;
   }

   public AmountCache getPriceCalculator() {
      return priceCalculator;
   }

   public void addChoice(MenuOption option) {
      if (option != null) {
         if (choices == null) {
            choices = new ArrayList<>();
         }

         choices.add(option);

         // Automatically assign an ID if one is not already set
         if (option.getId() == -1) {
            option.setId(choices.size() - 1);
         }
      }
   }

   /**
    * Linear search that returns the first choice with the id, or null when none has it.
    */
   public MenuOption findChoice(int optionId) {
      for (MenuOption option : choices) {
         if (option.getId() == optionId) {
            return option;
         }
      }

      return null;
   }

   /**
    * Returns the list position of the first choice with the id, which can differ from the id when
    * ids were set explicitly; -1 when absent.
    */
   public int indexOfChoice(int optionId) {
      int idx = 0;
      for (MenuOption option : choices) {
         if (option.getId() == optionId) {
            return idx;
         }

         ++idx;
      }

      return -1;
   }

   /**
    * With only the delivery bit set, DELIVERY returns true, while PICKUP and AT_TABLE fall through
    * to false.
    */
   public boolean isAvailableFor(OrderType type) {
      // If no service types are provided, default to open for all services
      if (serviceTypes == 0) {
         return true;
      }

      // IN_PERSON, like AT_TABLE, is accepted only when the table bit is set.
      if (type == OrderType.IN_PERSON && (serviceTypes & Venue2.VenueCapability.SERVICE_TYPE_TABLE.getValue()) != 0) {
         return true;
      } else if (type == OrderType.DELIVERY && (serviceTypes & Venue2.VenueCapability.SERVICE_TYPE_DELIVERY.getValue()) != 0) {
         return true;
      } else if (type == OrderType.PICKUP && (serviceTypes & Venue2.VenueCapability.SERVICE_TYPE_PICKUP.getValue()) != 0) {
         return true;
      } else  if ((type == OrderType.AT_TABLE || type == OrderType.IN_PERSON) && (serviceTypes & Venue2.VenueCapability.SERVICE_TYPE_TABLE.getValue()) != 0) {
         return true;
      }

      return false;
   }

   public void setRules(ConditionSet rules) {
      this.rules = rules;
   }

   public void setPriceCalculator(AmountCache priceCalculator) {
      this.priceCalculator = priceCalculator;
   }

   /**
    * Adds computeUpSalePrice for each choice id; for a group that is not UP_SALE every term is 0,
    * so the total is 0.
    */
   public double sumChoicePrices(Map<String, Selection> selection, int priceTier) {
      double price = 0;
      for (MenuOption opt : choices) {
         price += computeUpSalePrice(opt.getId(), selection, priceTier);
      }
      return price;
   }

   /**
    * An up sale group matches when its selection holds a single choice
    * and that choice is priced 0.
    */
   public boolean isUpSaleMatched(Map<String, Selection> selectionMap, int priceTier) {
      // Only the selection stored under this group's key is checked; a selection holding two
      // choices, or none, never matches.
      if (getType() == OptionType.UP_SALE) {
         Selection selection = selectionMap.get(getKey());
         if (selection != null && selection.getSelections().size() == 1) {
            int id = selection.getSelections().get(0);
            for (MenuOption option : choices) {
               if (option.getId() == id &&
                     option.getPrice(priceTier) == 0) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Checks the given selections against the rules of this group
    */
   public boolean matchesRules(Map<String, Selection> selection) {
      // With no rules every map passes. Under AND, an empty map passes and the first failing
      // selection stops the loop. Under OR, an empty map fails and the first passing selection
      // stops it.
      boolean passes = false;
      if (rules == null) {
         passes = true;
      } else {
         // If the logic is AND, all conditions must be matched otherwise
         // any condition must be matched
         if (rules.getLogic() == ConditionSet.Logic.AND) {
            passes = true;
            for (String groupKey : selection.keySet()) {
               Selection choices = selection.get(groupKey);
               passes = rules.matches(choices);
               if (!passes) {
                  break;
               }
            }
         } else {
            for (String groupKey : selection.keySet()) {
               Selection choices = selection.get(groupKey);
               if (rules.matches(choices)) {
                  passes = true;
                  break;
               }
            }
         }
      }

      return passes;
   }

   /**
    * Sums the AmountCache price for this option over every selection in the map, not only this
    * group's. A group that is not UP_SALE, a missing calculator or a null map gives 0.
    */
   public double computeUpSalePrice(Integer optionId, Map<String, Selection> selection, int priceTier) {
      double upSalePrice = 0;
      if (getType() == ModifierGroup.OptionType.UP_SALE) {
         AmountCache priceCalculator = getPriceCalculator();
         if (priceCalculator != null && selection != null) {
            for (String key : selection.keySet()) {
               Selection choices = selection.get(key);
               upSalePrice += priceCalculator.sumPrices(choices, priceTier, optionId);
            }
         }
      }

      return upSalePrice;
   }

   /**
    * Returns the last "::" separated part of the group key
    */
   public String getKeySuffix() {
      // Key "menu::sizes" yields "sizes", and a key without "::" is returned whole; StockLookup
      // builds option stock keys from this suffix.
      String groupKey = key;
      if (groupKey != null) {
         String[] nodes = groupKey.split("::");
         if (nodes.length > 0) {
            return nodes[nodes.length - 1];
         }
      }

      return null;
   }

   public int getPosition() {
      return position;
   }

   public void setPosition(int position) {
      this.position = position;
   }
}
