package com.evleto.android.connectivity;

import java.util.Map;

public class SerializerRegistry {

    /**
     * Never assigned here; hasSerializers throws if this map is null.
     */
    private Map<Class, com.google.gson.JsonDeserializer> serializers;

    public boolean hasSerializers() {
        return !this.serializers.isEmpty();
    }

    public Map<Class, com.google.gson.JsonDeserializer> getSerializers() {
        return this.serializers;
    }
}
