/*
 * Operation for the History.checkout kind: OrderHistoryParser yields an order, and detaching
 * checks out that order's customer. It has no raw key and does nothing on attach.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.adapters.OrderHistoryParser;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

public class HistoryCheckout extends ParsedModel
{
//     @formatter:off
    @Override
    public void setParsed( Object obj )
        { this.order = (Order)obj; }

    @Override
    public String getRawKey( )
        { return null; }

    @Override
    public Deserializer getDeserializer( )
        { return new OrderHistoryParser( ); }

    @Override
    public void attachTo( Operation record )
        { }

    @Override
    public void detachFrom( Operation operation )
        { if( order != null && order.getId() != null && order.getCustomer() != null && order.getCustomer().refresh() != null ) order.getCustomer().checkout(); }

    @Override
    public String getKind( )
        { return "History.checkout"; }

    private Order order;
//     @formatter:on
}
