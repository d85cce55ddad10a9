/*
 * Operation for Menu.stocksChanged that carries no data: the parsed object is dropped and there is
 * no raw key. Detaching fires the MENU_STOCKS_CHANGED signal through the current session's
 * signals.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.LegacyPropertiesAdapter;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;
import com.evleto.android.core.presenter.EventType;

public class StocksChanged extends ParsedModel
{
// @formatter:off
    private static final String TAG = "h";

    @Override
    public void setParsed( Object obj )
        { }

    @Override
    public String getRawKey()
        { return null; }

    @Override
    public Deserializer getDeserializer()
        { return new LegacyPropertiesAdapter(); }

    @Override
    public void attachTo( Operation record )
        { }

    @Override
    public void detachFrom( Operation tracker )
    {
        CoreManager.getInstance().getSession().getSignals().fire(EventType.MENU_STOCKS_CHANGED );
    }

    @Override
    public String getKind()
        { return "Menu.stocksChanged"; }

// @formatter:on
}
