/*
 * Actions a location picker reports: use the current location, scan, submit a typed address, or
 * observe a location through a task.
 */
package com.evleto.android.core.ui.widgets.location;

import bolts.Task;

import com.evleto.android.core.model.Address3;

public interface LocationListener2 {
    public void useCurrentLocation();
    public Task<Address3> observeLocation();
    public void scanAddress();
    public void submitAddress(String city,String address,String streetNo,boolean verified);
}
