/*
 * Holds Gson deserializers keyed by class. Callers fill it through the live map that
 * getSerializers returns, and ModelParser applies the map only when hasSerializers is true.
 */
package com.evleto.android.connectivity;

import java.util.HashMap;
import java.util.Map;

public class SerializerRegistry {

    /**
     * Starts empty; hasSerializers reports whether it holds any entries.
     */
    private Map<Class, com.google.gson.JsonDeserializer> serializers = new HashMap<Class, com.google.gson.JsonDeserializer>();

    public boolean hasSerializers() {
        return !this.serializers.isEmpty();
    }

    public Map<Class, com.google.gson.JsonDeserializer> getSerializers() {
        return this.serializers;
    }
}
