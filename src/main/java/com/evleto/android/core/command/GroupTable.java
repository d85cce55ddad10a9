/*
 * Sets a table's seated flag from a Properties object holding a "grp" entry, sent as kind
 * "Table.group". getRawKey sends that entry as a JSON boolean, and detachFrom applies it to the
 * table through setSeated.
 */
package com.evleto.android.core.command;

import com.evleto.android.core.adapters.LegacyPropertiesAdapter;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model2.Deserializer;
import com.evleto.android.core.model2.Operation;
import com.evleto.android.core.model2.ParsedModel;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

public class GroupTable extends ParsedModel {

    private Properties params;

    @Override
    public void setParsed(Object parsed) {
        this.params = (Properties) parsed;
    }

    @Override
    public String getRawKey() {
        StringWriter strWriter = new StringWriter();
        JsonWriter jsWriter = new JsonWriter(strWriter);
        try {
            jsWriter.beginObject();
            // Boolean.parseBoolean is true only for "true" in any letter case. For example,
            // grp="TRUE" writes {"grp":true}, grp="yes" or a missing entry writes {"grp":false},
            // and null params write {}.
            if (params != null)
                jsWriter.name("grp").value(Boolean.parseBoolean(params.getProperty("grp")));
            jsWriter.endObject();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return strWriter.toString();
    }

    @Override
    public String getKind() {
        return "Table.group";
    }

    @Override
    public Deserializer getDeserializer() {
        return new LegacyPropertiesAdapter();
    }

    @Override
    public void attachTo(Operation op) {
    }

    @Override
    public void detachFrom(Operation op) {
        Order2 table = ((TableRequest) op).getTable();
        // Unlike getRawKey, a missing grp entry here leaves the table unchanged instead of setting
        // it to false.
        if (params != null && params.getProperty("grp")!= null) {
            table.setSeated(Boolean.parseBoolean(params.getProperty("grp")));
        }
    }

    public void setParams(Properties params) {
        this.params = params;
    }

}
