/*
 * Operation for Menu.setItem: CartItemParser yields an item reference whose menu item replaces the
 * entry with the same label in the target's section. No raw key, no attach behaviour.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.adapters.CartItemParser;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.OrderItemRef;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

public class SetItem extends ParsedModel
{
// @formatter:off
    @Override
    public void setParsed( Object obj )
        { this.item = ((OrderItemRef)obj).getItem(); this.itemId = ((OrderItemRef)obj).getLabel(); }

    @Override
    public String getRawKey( )
        { return null; }

    @Override
    public Deserializer getDeserializer( )
        { return new CartItemParser( ); }

    @Override
    public void attachTo( Operation record )
        { }

    @Override
    public void detachFrom( Operation operation )
        { if( item != null ) ((SectionTarget)operation).getSection().replaceItem(itemId,item); }

    @Override
    public String getKind( )
        { return "Menu.setItem"; }

    private String itemId;
    private MenuItem2 item;
// @formatter:on
}
