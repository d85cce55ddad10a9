/*
 * Accepts a record only when its kind string starts with the inherited name value; the constructor
 * passes its prefix up to NameFilter.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.model2.Record;

public class ActionPrefixFilter extends NameFilter
{
    public ActionPrefixFilter( String prefix )
        { super(prefix); }

    @Override
    public boolean matches( Record record )
        { return record.getKind().startsWith(name); }
}
