package com.evleto.android.core.format;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.UserAccount;

public class CartTotals {

  /**
   * Sums count times price, plus count times the menu-item surcharge, over every seat, then
   * subtracts the order discount.
   */
  public static double getCartTotal(Order2 order) {
    double result = 0.0d;
    double optionTotal = 0.0d;
    for(UserAccount user : order.getAllSeats()) {
      for(OrderLine item : user.getActiveItems()) {
        result += item.getCount() * item.getTotalPrice();

        if(item.getMenuItem() != null) {
          optionTotal += item.getCount() * item.getMenuItem().getSurcharge();
        }
      }
    }
    return result + optionTotal - CoreManager.getInstance().getSession().getPayment().getAreaProvider(order).getTotal();
  }
  
  /**
   * The packaging of the order: count times the menu-item surcharge over every seat.
   */
  public static double getPackFee(Order2 order) {
    double result = 0.0d;
    for(UserAccount user : order.getAllSeats()) {
      for(OrderLine item : user.getActiveItems()) {
        if(item.getMenuItem() != null) {
          result += item.getCount() * item.getMenuItem().getSurcharge();
        }
      }
    }
    return result;
  }

  /**
   * Works the same way for one seat, subtracting that seat's discount.
   */
  public static double getItemTotal(Order2 order, UserAccount user) {
    double result = 0.0d;
    double optionTotal = 0.0;
    for(OrderLine item : user.getActiveItems()) {
      result += item.getCount() * item.getTotalPrice();

      if(item.getMenuItem() != null) {
        optionTotal += item.getCount() * item.getMenuItem().getSurcharge();
      }
    }
    return result + optionTotal - CoreManager.getInstance().getSession().getPayment().getAreaProvider(order).getTotalFor(user);
  }


  /**
   * Merges the given seat into the order
   *
   * @param user the user to be merged against the current order
   * @return the matching seat already in the order, otherwise the supplied user after it was added
   */
  public static UserAccount mergeItem(Order2 order, UserAccount user) {
    UserAccount currentUser = order.findSeat(user);
    boolean remapToken = false;
    if (user.getToken() != null) {
      if (currentUser == null) {
        // Look the seat up by its token
        remapToken = true;
        currentUser = order.findSeatById((user.getToken()));
      } else if(order.findSeatById(user.getToken()) != null) {
        return mergeItemIntoCart(order, user);
      }
    }
    if(currentUser != null && currentUser.isCurrentUser()) {
      order.setDirty(true);
    }

    if(currentUser != null) {
      if(remapToken) {
        currentUser.setId(user.getId());
      }

      // The primary seat keeps its own avatar.
      if(currentUser != order.getPrimarySeat() && user.getAvatarId() != null) {
        currentUser.setAvatarId(user.getAvatarId());
      }

      for(OrderLine item : user.getCartItemValues()) {
        PersonHelper.addEntry(currentUser, item, false);
      }
    } else {
      // A new seat is stored under its id once name clashes are resolved.
      order.resolveNameClash(user);
      order.getSeats().put(user.getId(), user);
    }

    return currentUser != null ? currentUser : user;
  }

  /**
   * Merges the given seat into the order when the seat may also be known by its token,
   * re-keying the seats as needed
   *
   * @param user the user to be merged against the current order
   * @return the merged seat
   */
  public static UserAccount mergeItemIntoCart(Order2 order, UserAccount user) {
    // Try local ID
    UserAccount currentUser = order.findSeat(user);
    boolean remapToken = false;
    if (user.getToken() != null) {
      if (currentUser == null) {
        // Look the seat up by its token
        remapToken = true;
        currentUser = order.findSeatById((user.getToken()));
      } else {
        UserAccount ghost = order.findSeatById(user.getToken());
        // Only applies when the token is a separate value and names a different seat than the
        // incoming id.
        if (ghost != null && !user.getId().equals(user.getToken()) && !ghost.getId().equals(user.getId())) {
          // The token is held by another seat: take over the id and token
          currentUser.setId(user.getId());
          currentUser.setToken(user.getToken());
          if (!currentUser.isCurrentUser()) {
            // Moves the seat from its token key to its id key, in this order and in the tracked
            // order.
            updateItemKey(user.getToken(), currentUser, order);
          }
          order.setFlagged(true);
        } else {
          if (currentUser.isCurrentUser()) {
            UserAccount ogUser = order.getSeats().get(currentUser.getId());
            if (ogUser != null) {
              // Replace the current user's items with those of the seat stored under its id
              if (!currentUser.getCartItemValues().isEmpty()) {
                // Items are cleared first so the copy below does not add to existing ones.
                currentUser.clearCartItems();
              }
              PersonHelper.copyEntries(ogUser, currentUser);
              currentUser.setCacheValid(ogUser.isCacheValid());
              updateItemKey(currentUser.getId(), null, order);
              order.setFlagged(true);
            }
          }
        }
      }
    }
    if(currentUser != null) {
      copyItemFlags(order, currentUser, user);

      if (remapToken) {
        currentUser.setId(user.getId());
        currentUser.setToken(user.getToken());
        if (!currentUser.isCurrentUser()) {
          updateItemKey(user.getToken(), currentUser, order);
        }
      }

      order.setFlagged(true);
    } else {
      // No match by id or token, so this falls back to a plain merge, which adds the seat.
      currentUser = mergeItem(order, user);
      order.setFlagged(true);
    }

    return currentUser;
  }

  public static boolean isSpecialOffer(Order2 order) {
    return CoreManager.getInstance().getSession().getPayment().getAreaProvider(order).hasFreeDelivery();
  }

  /**
   * Applies the same key change to the session's tracked order, when there is one, so both stay in
   * step.
   */
  private static void updateItemKey(String tokenKey, UserAccount ghost, Order2 order) {
    Order2 tracked = null;
    if (CoreManager.getInstance().isInitialized()) {
      tracked = CoreManager.getInstance().getSession().getTrackedOrder();
    }

    replaceItemKey(tokenKey, ghost, order);
    if (tracked != null) {
      replaceItemKey(tokenKey, ghost, tracked);
    }
  }

  /**
   * With ghost set to null this only removes the entry.
   */
  private static void replaceItemKey(String tokenKey, UserAccount ghost, Order2 order) {
    order.getSeats().remove(tokenKey);
    if (ghost != null) {
      order.getSeats().put(ghost.getId(), ghost);
    }
  }


  private static void copyItemFlags(Order2 order, UserAccount target, UserAccount user) {
    // Copies the participant data, items are handled separately
    if(target != null) {
      // The first and last names are taken from code and description, as the code is written.
      target.setFirstName(user.getCode());
      target.setLastName(user.getDescription());
      target.setAvatarId(user.getAvatarId());
      target.setPendingSync(false);
      target.setBlocked(false);
      target.setNote(user.getNote());

      order.resolveNameClash(target);

      // Reset the primary seat if it is another participant
      if (order.getPrimarySeat() != null && !order.getPrimarySeat().getId().equals(target.getId())) {
        order.getPrimarySeat().setPendingSync(false);
        order.getPrimarySeat().setBlocked(false);

        order.resolveNameClash(order.getPrimarySeat());
      }

      // Reset the remaining seats
      for (UserAccount friend : order.getSeats().values()) {
        if (!friend.getId().equals(target.getId())) {
          friend.setPendingSync(false);
          friend.setBlocked(false);
          order.resolveNameClash(friend);
        }
      }
    }
  }

}
