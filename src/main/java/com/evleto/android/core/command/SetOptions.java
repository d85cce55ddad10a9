/*
 * Operation for Menu.setOptions: ItemMapParser yields modifier groups keyed by string, which
 * detaching merges into a MenuTarget before marking it ready.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.adapters.ItemMapParser;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

import java.util.Map;

public class SetOptions extends ParsedModel
{
//     @formatter:off
    @Override
    public void setParsed( Object obj )
        { this.options = (Map<String,ModifierGroup>)obj; }

    @Override
    public String getRawKey( )
        { return null; }

    @Override
    public com.evleto.android.core.model2.Deserializer getDeserializer( )
    { return new ItemMapParser( ); }

    @Override
    public void attachTo( Operation record )
        { }

    @Override
    public void detachFrom( Operation operation )
    {
        // Null or empty maps leave the target untouched, so it turns ready only once some group
        // arrives.
        if( options != null && !options.isEmpty() ) {
            final MenuTarget target = (MenuTarget)operation;
            target.mergeOptions(options);
            target.setReady(true);
        }
    }

    @Override
    public String getKind( )
        { return "Menu.setOptions"; }

    private Map<String,ModifierGroup> options;
//     @formatter:on
}
