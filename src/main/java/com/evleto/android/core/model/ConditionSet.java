package com.evleto.android.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConditionSet {
   private Map<String, List<ChoiceRule>> groups;
   private Logic logic;

   public ConditionSet() {
      groups = new HashMap<>();
   }

   public void addGroup(String groupKey, List<ChoiceRule> rules) {
      // Rules for a key already present are appended to the existing list, so that list is
      // modified in place.
      if (groups.containsKey(groupKey)) {
         groups.get(groupKey).addAll(rules);
      } else {
         groups.put(groupKey, rules);
      }
   }

   public Logic getLogic() {
      return logic;
   }

   public void setLogic(String logic) {
      this.logic = Logic.fromString(logic);
   }

   /**
    * Match a group with a set of selected choice ids; returns true if any of the group's
    * rules has its requirements/exclusions met by the selected choices. A group without
    * rules matches only when the logic is AND
    */
   public boolean matches(Selection selection) {
      boolean matched = false;

      if (groups == null) {
         matched = true;
      }

      if (!matched) {
         // Only enforce rules if we have rules to test against; otherwise the selection
         // is allowed and passes
         String key = selection.getRef().getId();
         // The key is the id of the selection's reference, so rules must be registered under that
         // same id.
         if (groups.containsKey(key)) {
            List<ChoiceRule> groupRules = groups.get(key);
            for (ChoiceRule rule : groupRules) {
               // A group matches when any one of its rules matches.
               if (ruleMatches(rule, selection.getSelections())) {
                  matched = true;
                  break;
               }
            }
         } else {
            // If there is no rule for the group. Whether the group matches will depend
            // if we are evaluating the rule set in an "AND" or "OR" context;
            // of the logic is AND, the group is valid through the context of integrity
            // of the overall set of groups constitutes a valid rule pass; otherwise
            // the group passes only if it is present in the set of rules to match
            // against
            if (logic == Logic.AND) {
               matched = true;
            }
         }
      }

      return matched;
   }

   private boolean ruleMatches(ChoiceRule rule, List<Integer> choices) {
      // A rule matches a selection group when all of the excludes are not found
      // and all of the requires are found
      boolean matched = true;

      for (Integer e : rule.excluded) {
         if (choices.contains(e)) {
            matched = false;
            break;
         }
      }

      for (Integer r : rule.required) {
         if (!choices.contains(r)) {
            matched = false;
            break;
         }
      }

      return matched;
   }

   public static class ChoiceRule implements Serializable {
      private List<Integer> excluded;
      private List<Integer> required;

      public ChoiceRule() {
         required = new ArrayList<>();
         excluded = new ArrayList<>();
      }

      public ChoiceRule require(int choiceId) {
         required.add(choiceId);
         return this;
      }

      public ChoiceRule exclude(int choiceId) {
         excluded.add(choiceId);
         return this;
      }

      /**
       * Parse values from group rule
       */
      public void parse(String exp) {
         // p tracks the last sign seen: 1 requires, -1 excludes, and 0 means no sign has been seen
         // yet.
         int p = 0; // Parsing based on in a plus, minus or nothing
         StringBuilder group = new StringBuilder();
         for (char c: exp.toCharArray()) {
            if (c == '+') {
               // Push the current characters onto the required or excluded list
               flushToken(group, p);
               p = 1;
            } else if (c == '-') {
               flushToken(group, p);
               p = -1;
            } else {
               group.append(c);
            }
         }

         // The last token has no sign after it, so it is flushed here. For example "+3-5" requires
         // 3 and excludes 5.
         flushToken(group, p);
      }

      private void flushToken(StringBuilder group, int p) {
         if (group.length() > 0) {
            // Extract choice id
            int choiceId = Integer.parseInt(group.toString());
            // Digits seen before any sign have p 0 and are dropped.
            if (p > 0) {
               require(choiceId);
            } else if (p < 0) {
               exclude(choiceId);
            }

            group.setLength(0);
         }
      }
   }

   public enum Logic {
      AND("AND"),
      OR("OR");

      private String symbol;

      Logic(String symbol) {
         this.symbol = symbol;
      }

      public static Logic fromString(String logicStr) {
         // Any value other than "AND", in any letter case, is read as OR; a null value throws.
         if (logicStr.toUpperCase().equals("AND")) {
            return AND;
         }

         return OR;
      }
   }
}
