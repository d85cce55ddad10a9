/*
 * Operation for User.phoneNoValidated carrying properties parsed by LegacyPropertiesAdapter. Its
 * raw key serialises those properties as one flat JSON object, and detaching passes the phoneNo
 * and intPhoneNo values to the session service's updatePhone with the flags true and false.
 */
package com.evleto.android.core.command;

import android.util.JsonWriter;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.adapters.LegacyPropertiesAdapter;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

public class PhoneNoValidated extends ParsedModel
{
//     @formatter:off
    @Override
    public void setParsed( Object obj )
        { this.properties = (Properties)obj; }

    @Override
    public String getRawKey( )
    {
        final StringWriter out = new StringWriter( );
        final JsonWriter json = new JsonWriter( out );
        try {
            json.beginObject();
            if( properties != null ) {
                for( String property : properties.stringPropertyNames() ) {
                    final String value = properties.getProperty(property);
                    json.name(property).value(value != null ? value : "");
                }
            }
            json.endObject();
        }
        catch( IOException e ) { e.printStackTrace( ); }
        return out.toString( );
    }

    @Override
    public Deserializer getDeserializer( )
        { return new LegacyPropertiesAdapter( ); }

    @Override
    public void attachTo( Operation record )
        { }

    @Override
    public void detachFrom( Operation record )
    {
        // Missing keys pass null through to updatePhone; with no properties at all nothing is
        // sent.
        if( properties != null ) {
            final String phoneNo = properties.getProperty("phoneNo");
            final String intPhoneNo = properties.getProperty("intPhoneNo");
            CoreManager.getInstance().getSession().getSessionService().updatePhone(phoneNo,intPhoneNo,true,false);
        }
    }

    @Override
    public String getKind( )
        { return "User.phoneNoValidated"; }

    private Properties properties;
//     @formatter:on
}
