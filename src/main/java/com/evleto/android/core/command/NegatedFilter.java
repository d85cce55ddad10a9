/*
 * Record filter that inverts another one, accepting exactly the records the wrapped filter
 * rejects.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.model2.Record;
import com.evleto.android.core.model2.RecordFilter;

public class NegatedFilter implements RecordFilter
{
// @formatter:off
    public NegatedFilter( RecordFilter inner )
        { this.inner = inner; }

    @Override
    public boolean matches( Record record )
        { return !inner.matches(record); }

    private RecordFilter inner;
// @formatter:on
}
