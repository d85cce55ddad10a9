/*
 * Plain holder of public, mutable fields, all null until set; the rows read the order type,
 * address, cuisine catalog and analytics source from it.
 */
package com.evleto.android.core.ui.group.newgroup;

import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.utils.analytics.gtm.EventSource;

/**
 * What every row of the restaurant list is bound with.
 */
public class NewGroupOrderParams {
    public OrderType settings;
    public Address2 restaurant;
    public CuisineCatalog preferences;
    public EventSource analyticsSource;
}
