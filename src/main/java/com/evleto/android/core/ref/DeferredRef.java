package com.evleto.android.core.ref;

import com.evleto.android.core.model.MenuItem2;

import java.io.Serializable;

/**
 * Reference to an item.
 * Once item is accessed for the first time, it gets fetched and memoized locally.
 */
public class DeferredRef implements Serializable {

    /**
     * Bump this if the serialized fields change, or older streams fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Unique identifier for the item.
     */
    private String key;

    /**
     * Data source for fetching the object.
     */
    private ResourceResolver resolver;

    /**
     * Local reference.
     */
    private transient MenuItem2 value;


    /**
     * The item must not be null because its key is read at once. Passing it here skips the first
     * lookup.
     */
    public DeferredRef(MenuItem2 o, ResourceResolver resolver){
        this.value = o;
        this.key = o.getKey();
        this.resolver = resolver;
    }

    /**
     * Only the key is kept, so the first resolve() call fetches the item through the resolver.
     */
    public DeferredRef(String key, ResourceResolver resolver){
        this.key = key;
        this.resolver = resolver;
    }

    public String getKey() {
        return key;
    }

    /**
     * The cached value is transient, so after deserialization it is null and is fetched again
     * through the resolver. With no resolver this returns whatever value is cached, which may be
     * null. A null result is not cached, so it is looked up again on the next call.
     */
    public MenuItem2 resolve() {
        if (value==null && resolver != null)
            value = resolver.resolve(key);

        return value;
    }

}
