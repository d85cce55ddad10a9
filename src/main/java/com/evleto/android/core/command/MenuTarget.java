/*
 * Operation target that accumulates modifier groups keyed by string, plus a selected index and a
 * ready flag; SetOptions merges parsed groups into it and then sets ready.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.model2.Operation;

import java.util.Map;

public class MenuTarget extends Operation
{
//     @formatter:off
    public Map<String,ModifierGroup> getOptions()
        { return options; }

    public void setOptions( final Map<String,ModifierGroup> options )
        { this.options = options; }

    public void mergeOptions( final Map<String,ModifierGroup> options )
    {
        if( this.options == null )
            setOptions(options);
        else
            this.options.putAll(options);
    }

    public int getSelectedIndex( )
        { return selectedIndex; }

    public void setSelectedIndex( int selectedIndex )
        { this.selectedIndex = selectedIndex; }

    public boolean isReady( )
        { return ready; }

    public void setReady( boolean ready )
        { this.ready = ready; }

    private Map<String,ModifierGroup> options;

    private boolean ready;

    private int selectedIndex;
//     @formatter:on
}
