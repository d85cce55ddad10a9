/*
 * Collects the cuisines for one language and catalog version, keeping them in insertion order and
 * also indexed by id, and writes the whole set as a JSON string with Gson's streaming writer.
 */
package com.evleto.android.core.model;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CuisineCatalog implements Serializable {

    private String lang;
    /**
     * Stays -1 until setVersion is called, and toJson writes that -1 as is.
     */
    private int version = -1;

    /**
     * Adds to both collections; with a duplicate id the list keeps both entries, while the map,
     * and so getCuisine, keeps only the later one.
     */
    public void addCuisine(Cuisine c) {
        cuisines.add(c);
        cuisinesById.put(c.getId(), c);
    }

    private List<Cuisine> cuisines = new ArrayList<>();
    private Map<Integer, Cuisine> cuisinesById = new HashMap<>();

    public Cuisine getCuisine(int id) {
        return cuisinesById.get(id);
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getLang() {
        return lang;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Produces {"lang":..,"version":..,"cuisines":[{"id":..,"n":..}]}; an IOException is printed
     * and the text written up to that point is returned.
     */
    public String toJson() {

        StringWriter sw = new StringWriter();
        JsonWriter jw = new JsonWriter(sw);
        try {
            jw.beginObject();

            jw.name("lang").value(lang);
            jw.name("version").value(version);

            // beginArray returns the same writer, so jw2 and jw write into one stream.
            JsonWriter jw2 = jw.name("cuisines").beginArray();
            Iterator<Cuisine> iter = cuisines.iterator();

            while (iter.hasNext()) {
                Cuisine item = iter.next();
                jw2.beginObject();
                jw2.name("id").value(item.getId());
                jw2.name("n").value(item.getName());
                jw2.endObject();
            }
            jw2.endArray();
            jw.endObject();

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return sw.toString();
    }
}
