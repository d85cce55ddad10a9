/*
 * Operation for Table.activity whose raw key is a JSON object naming a table's id; the table comes
 * only from setTable, since parsed data is dropped. RecordIdParser is its deserializer, and
 * attaching or detaching does nothing.
 */
package com.evleto.android.core.command;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.adapters.RecordIdParser;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

import java.io.IOException;
import java.io.StringWriter;

public class TableActivity extends ParsedModel
{
// @formatter:off
    @Override
    public void setParsed( Object obj )
        { }

    @Override
    public String getRawKey( )
    {
        final StringWriter out = new StringWriter( );
        final JsonWriter json = new JsonWriter( out );
        try {
            json.beginObject();
            if( table != null ) json.name("id").value(table.getId());
            json.endObject();
        }
        catch( IOException e ) { e.printStackTrace( ); }
        return out.toString( );
    }

    @Override
    public com.evleto.android.core.model2.Deserializer getDeserializer( )
        { return new RecordIdParser( ); }

    @Override
    public void attachTo( Operation record )
        { }

    @Override
    public void detachFrom( Operation table )
        { }

    @Override
    public String getKind( )
        { return "Table.activity"; }

    public void setTable( UserAccount table )
        { this.table = table; }

    private UserAccount table;
// @formatter:on
}
