package com.evleto.android.core.ui.home;

import android.util.Pair;

import bolts.CancellationToken;
import bolts.Continuation;
import bolts.Task;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.format.RestaurantHours;
import com.evleto.android.core.format.ServiceHours;
import com.evleto.android.core.filter.Predicate;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Loads branches from the session, then in order: distance filtering, availability filtering,
 * counting, predicate filtering, status sorting.
 */
public class DefaultPlaceListProvider implements PlaceListProvider {

    @Override
    public Task<Pair<List<Branch>, Integer>> loadPlaces(final OrderType orderType, final Address address, final Predicate<Product> predicate, final CancellationToken cancelToken) {
        return CoreManager.getInstance().getSession()
                .getDelivery()
                .searchRestaurantsWithOption(address, orderType == OrderType.DELIVERY, orderType, cancelToken).continueWith(new Continuation<List<Branch>, Pair<List<Branch>, Integer>>() {
                    @Override
                    public Pair<List<Branch>, Integer> then(Task<List<Branch>> task) throws Exception {
                        List<Branch> ret;

                        // A faulted or cancelled load rethrows so the continuation task fails or
                        // cancels instead of returning an empty list.
                        if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
                            if (task.isFaulted())
                                throw task.getError();
                            else if (task.isCancelled())
                                throw new CancellationException();
                            else
                                // Task has NOT completed yet so don't throw new exception
                                ret = task.getResult();

                            return new Pair<>(ret, ret.size());
                        }

                        // Add branch distances
                        ret = applyDistance(task.getResult(), address, orderType == OrderType.PICKUP || orderType == OrderType.IN_PERSON);

                        // One timestamp is taken for the whole sort so every branch is judged
                        // against the same moment.
                        long timeMillis = ServiceHours.getInstance().getCurrentDate().getTime();

                        // Now filter the available
                        if (orderType != null && orderType != OrderType.UNDEFINED) {
                            filterAvailable(ret, orderType, address);// provider specific
                        }

                        // At this point, we have a main list of branches to present in UI

                        Integer totalBranchCount = ret.size();// Preserved here to avoid the predicate filters below

                        filterByPredicate(ret, predicate);

                        // Now sort by current orderTime
                        sortByStatus(ret, address, orderType, timeMillis);

                        return new Pair<>(ret, totalBranchCount);
                    }
                }, cancelToken);
    }

    /**
     * A null predicate keeps every item.
     */
    private void filterByPredicate(List<? extends Product> list, Predicate<Product> predicate) {
        Iterator<? extends Product> iter = list.iterator();
        Product product;

        while (iter.hasNext()) {
            product = iter.next();

            if (predicate == null || predicate.test(product))
                continue;// all checks passed

            iter.remove();
        }
    }

    /**
     * Open branches that are not in-person express lunches stay in place; everything else is
     * removed and re-added. Final order: selectable open, selectable closed, remaining open,
     * closed by area, disabled. Relative order within each group is kept.
     */
    private void sortByStatus(List<? extends Product> restaurants, Address address, OrderType orderType, final long timeMillis) {
        Iterator<? extends Product> iter = restaurants.iterator();
        Product restaurant;
        RestaurantHours.OpenStatus status;
        List closedByArea = new ArrayList<>();
        List selectable = new ArrayList<>();
        List selectable_closed = new ArrayList<>();
        List disabled = new ArrayList<>();

        while (iter.hasNext()) {
            restaurant = iter.next();

            status = RestaurantHours.statusForOrderAt(restaurant, address, orderType == OrderType.DELIVERY, timeMillis);

            if (orderType == OrderType.IN_PERSON) {
                boolean isLunch = restaurant.isExpressLunch((Restaurant) null);
            }

            if (status == RestaurantHours.OpenStatus.OPENED
                    || status == RestaurantHours.OpenStatus.WILL_OPEN
                    || status == RestaurantHours.OpenStatus.CLOSING) {
                if (restaurant.isExpressLunch((Restaurant) null) && orderType == OrderType.IN_PERSON) {
                    selectable.add(restaurant);
                } else {
                    continue;// no additional action
                }
            } else if (status == RestaurantHours.OpenStatus.CLOSED_FOR_DELIVERY_AREA) {
                closedByArea.add(restaurant);
            } else {
                if (restaurant.isExpressLunch((Restaurant) null) && orderType == OrderType.IN_PERSON) {
                    selectable_closed.add(restaurant);
                } else {
                    disabled.add(restaurant);
                }
            }

            // Remove from current list, it will be appended last within the list
            iter.remove();
        }

        // Closed express lunches come after the open ones
        selectable.addAll(selectable_closed);

        // Insert any selectables at the top of the list
        restaurants.addAll(0, selectable);

        // Closed-by-area come after opened restaurants, but before closed
        restaurants.addAll(closedByArea);

        // Disabled restaurants come last
        restaurants.addAll(disabled);
    }

    /**
     * Filter list of Branch items to remove any disabled places
     */
    protected void filterAvailable(List<? extends Product> list, OrderType type, Address address) {
        Iterator<? extends Product> iter = list.iterator();
        Product rest;

        while (iter.hasNext()) {
            rest = iter.next();

            // If restaurant is enabled AND enabled orderType -- do nothing with it
            if ((rest.isAvailable() || (type == OrderType.IN_PERSON) || type == OrderType.RESERVATION) && CoreUtils.isOrderTypeAvailable(type, rest)) {
                if (type == OrderType.DELIVERY && address != null) {
                    // Check if place has a portion for this address
                    List<DeliveryZone> portions = rest.getPortions();
                    DeliveryZone portion = portions != null && !portions.isEmpty() ? portions.get(0) : null;

                    // Did not find a portion, remove item
                    if (portion == null)
                        iter.remove();
                }

                continue;// nothing left to check for item
            }

            // Remove disabled branches from list
            iter.remove();
        }
    }

    /**
     * Apply distances to the returned list of branches
     *
     * Branches out of range are removed unless isPickupView is true;
     * the result is sorted by rating
     */
    protected List<Branch> applyDistance(List<Branch> branches, Address address, boolean isPickupView) {
        List<Branch> ret = new ArrayList<>();

        for (Branch b : branches) {
            if (address != null && b.getAddress() != null) {
                b.setDistanceMeters(CoreUtils.distanceMeters(address, b.getAddress()));

                if (isPickupView || isWithinRange(address, b.getAddress())) {
                    ret.add(b);
                } else if (isPickupView) {
                    ret.add(b);
                }
            } else if (address == null) {
                ret.add(b);// central locations keep all intact, there is no range
            }
        }

        Collections.sort(ret, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareRatings((Product) o1, (Product) o2);
            }

            int compareRatings(Product x, Product y) {
                return x.getRating() < y.getRating() ? -1 : (x.getRating() > y.getRating() ? 1 : 0);
            }
        });

        return ret;
    }

    /**
     * Range is 25000 meters; a branch at 25000.0 exactly is in range, at 25000.1 out.
     */
    private boolean isWithinRange(Address address, Address3 branchAddr) {
        double meters = CoreUtils.distanceMeters(address, branchAddr);

        return meters <= 25000.0;
    }
}
