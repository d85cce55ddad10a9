/*
 * Selects records whose getKind() equals the given name exactly, case-sensitively, for example
 * each "Table.join" record.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.model2.Record;
import com.evleto.android.core.model2.RecordFilter;

public class NameFilter implements RecordFilter {

    protected String name;

    public NameFilter(String name) {
        this.name = name;
    }

    @Override
    public boolean matches(Record record) {
        return this.name.equals(record.getKind());
    }
}
