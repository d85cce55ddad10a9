/*
 * Parses a cuisine catalogue object into a CuisineCatalog holding its language, version and a list
 * of Cuisine entries. parseString is overridden to call loadCuisines, which calls the base class's
 * parseString directly and casts its result to CuisineCatalog. readValue hands a positioned reader
 * to parseCuisines, which consumes one object.
 */
package com.evleto.android.core.adapters;

import static com.google.gson.stream.JsonToken.NULL;

import com.google.gson.stream.JsonReader;
import com.evleto.android.core.model.Cuisine;
import com.evleto.android.core.model.CuisineCatalog;

import java.io.IOException;

/**
 * <p>
 * Parses cuisine catalog
 * </p>
 */
public class CuisineMenuAdapter extends BaseJsonParser {

    @Override
    protected Object readValue(JsonReader jReader) {
        return parseCuisines(jReader);
    }

    @Override
    public Object parseString(String json) {
        return loadCuisines(json);
    }

    /**
     * Calls super.parseString rather than parseString, because the override above would loop
     * straight back into this method.
     */
    public CuisineCatalog loadCuisines(String json) {
        return (CuisineCatalog) super.parseString(json);
    }

    /**
     * Parses an object with "lang", "version" and a "cuisines" array whose
     * entries hold "id" and "n".
     */
    protected CuisineCatalog parseCuisines(JsonReader jReader) {
        CuisineCatalog cuisineCatalog = new CuisineCatalog();

        try {
            jReader.beginObject();
            while (jReader.hasNext()) {
                final String name = jReader.nextName();
                // Null values are skipped at the top level, so a null "lang" or "version" leaves
                // the catalog default.
                if (jReader.peek().equals(NULL)) {
                    jReader.skipValue();
                    continue;
                }
                if ("lang".equals(name)) {
                    cuisineCatalog.setLang(jReader.nextString());
                    continue;
                } else if ("version".equals(name)) {
                    // version must be an integral JSON number that fits an int.
                    cuisineCatalog.setVersion(jReader.nextInt());
                    continue;
                } else if ("cuisines".equals(name)) {
                    jReader.beginArray();
                    while (jReader.hasNext()) {
                        final Cuisine cuisine = new Cuisine();
                        jReader.beginObject();
                        // Each array element is read as an object. Keys other than "id" and "n"
                        // are skipped so nested values do not desynchronise the reader.
                        while (jReader.hasNext()) {
                            final String name1 = jReader.nextName();
                            if ("id".equals(name1)) {
                                cuisine.setId(jReader.nextInt());
                                continue;
                            } else if ("n".equals(name1)) {
                                cuisine.setName(jReader.nextString());
                                continue;
                            } else {
                                jReader.skipValue();
                            }
                        }
                        jReader.endObject();
                        // Cuisines are added in array order, one per element, even when neither
                        // field was present.
                        cuisineCatalog.addCuisine(cuisine);

                    }
                    jReader.endArray();

                } else {
                    jReader.skipValue();
                }

            }
            jReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an IOException, the partly filled catalog is returned rather than an error.
        return cuisineCatalog;
    }

}
