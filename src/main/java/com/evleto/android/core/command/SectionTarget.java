/*
 * Operation target holding a single menu section, which SetSection stores and SetItem edits in
 * place.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model2.Operation;

public class SectionTarget extends Operation
{
//     @formatter:off
    public MenuSection getSection()
        { return section; }

    public void setSection( MenuSection section )
        { this.section = section; }

    private MenuSection section;
//     @formatter:on
}
