/*
 * Contract for loading the branches to show for an order type and address as a Bolts Task; in
 * DefaultPlaceListProvider the Integer is the branch count taken before predicate filtering.
 */
package com.evleto.android.core.ui.home;

import android.util.Pair;

import bolts.CancellationToken;
import bolts.Task;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.filter.Predicate;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Address;

import java.util.List;

public interface PlaceListProvider {

    Task<Pair<List<Branch>, Integer>> loadPlaces(OrderType orderType, Address address, Predicate<Product> predicate, CancellationToken cancelToken);
}
