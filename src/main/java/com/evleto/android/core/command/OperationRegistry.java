/*
 * Record factory that turns an action name into a new parsed-model operation. The name is matched
 * by exact, case-sensitive equality along a fixed if-else chain, and the first equal name picks
 * the class; for the classes defined here, such as HistoryCheckout, getKind returns that same
 * name. Unknown names are logged and produce null.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.model2.ParsedModel;
import com.evleto.android.core.model2.Record;
import com.evleto.android.core.model2.RecordFactory;
import com.evleto.android.core.utils.CoreUtils;

public class OperationRegistry implements RecordFactory
{
    /**
     * Class.toString gives the class name prefixed with the word class, which serves as the log
     * tag.
     */
    private final static String tag = OperationRegistry.class.toString();

    @Override
    public Record create( String actionName )
    {
        // Stays null when no name matches, and that null is returned, so callers must check the
        // result.
        ParsedModel op = null;
        // A null name throws NullPointerException here. Each call builds a fresh instance, so
        // parsed state is not shared between records, and a new operation needs its own branch.
        if( actionName.equals("Menu.setSection") )
            op = new SetSection();
        else if( actionName.equals("Menu.setOptions") )
            op = new SetOptions();
        else if( actionName.equals("Menu.setItem") )
            op = new SetItem();
        else if( actionName.equals("Table.join") )
            op = new JoinTable();
        else if( actionName.equals("Table.updateDiner") )
            op = new UpdateDiner();
        else if( actionName.equals("Table.updateSelection") )
            op = new UpdateSelection();
        else if( actionName.equals("Table.removeSelection") )
            op = new RemoveSelection();
        else if( actionName.equals("Table.confirmDiner") )
            op = new ConfirmDiner();
        else if( actionName.equals("Table.checkout") )
            op = new Checkout();
        else if( actionName.equals("History.checkout") )
            op = new HistoryCheckout();
        else if( actionName.equals("Table.activity") )
            op = new TableActivity();
        else if( actionName.equals("User.phoneNoValidated") )
            op = new PhoneNoValidated();
        else if( actionName.equals("History.orderProcessed") )
            op = new OrderProcessed( );
        else if( actionName.equals("Table.group") )
            op = new GroupTable( );
        else if( actionName.equals("Table.addCoupon") )
            op = new AddCoupon( );
        else if( actionName.equals("Table.removeCoupon") )
            op = new RemoveCoupon( );
        else if( actionName.equals("Table.removePayment") )
            op = new RemovePayment( );
        else if( actionName.equals("Menu.stocksChanged") )
            op = new StocksChanged( );
        else {
            CoreUtils.logDebug(tag,"Error: No operation factory for type ["+actionName+"]");
        }

        return op;
    }
}
