/*
 * Operation for History.orderProcessed: OrderAdapter yields an order, and detaching asks that
 * order's customer to refresh. No raw key, no attach behaviour.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.adapters.OrderAdapter;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

public class OrderProcessed extends ParsedModel
{
// @formatter:off
    @Override
    public void setParsed( Object obj )
        { this.order = (Order)obj; }

    @Override
    public String getRawKey( )
        { return null; }

    @Override
    public Deserializer getDeserializer( )
        { return new OrderAdapter( ); }

    @Override
    public void attachTo( Operation record )
        { }

    @Override
    public void detachFrom( Operation operation )
        { if( order != null && order.getId() != null && order.getCustomer() != null ) order.getCustomer().refresh(); }

    @Override
    public String getKind( )
        { return "History.orderProcessed"; }

    private Order order;
// @formatter:on
}
