/*
 * Operation for Menu.setSection: MenuSectionAdapter yields a menu section that detaching stores in
 * a SectionTarget, linking both ways by also recording the target as the section's source.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.adapters.MenuSectionAdapter;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

public class SetSection extends ParsedModel
{
// @formatter:off
    @Override
    public void setParsed( Object obj )
        { this.section = (MenuSection)obj; }

    @Override
    public String getRawKey( )
        { return null; }

    @Override
    public Deserializer getDeserializer( )
        { return new MenuSectionAdapter( ); }

    @Override
    public void attachTo( Operation record )
        { }

    @Override
    public void detachFrom( Operation operation )
    {
        // A null section keeps the target's current one; an operation that is not a SectionTarget
        // throws ClassCastException.
        if( section!=null )
            {
            ((SectionTarget)operation).setSection(section);
            section.setSource(operation);
            }
    }

    @Override
    public String getKind( )
        { return "Menu.setSection"; }

    private MenuSection section;
// @formatter:on
}
