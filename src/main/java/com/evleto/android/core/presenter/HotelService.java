/*
 * Declares a hotel lookup: a cached hotel, a Task that fetches it by token, and a Task that
 * resolves its address.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.model.GeoAddress;
import com.evleto.android.core.model.ItemCatalog;
import com.evleto.android.core.module.SynchronizationService;

public interface HotelService extends SynchronizationService {
    ItemCatalog getHotel();
    bolts.Task<ItemCatalog> fetchHotelInfo(String token, bolts.CancellationToken cancellationToken);
    bolts.Task<GeoAddress> fetchAddress(ItemCatalog hotel, bolts.CancellationToken cancellationToken);
}
