package com.evleto.android.core.ref;

import com.evleto.android.core.model.ModifierGroup;

import java.io.Serializable;

/**
 * Resolves an ItemRef to its ModifierGroup, either from the whole ref or from its key alone.
 */
public interface ItemResolver
    extends Serializable
{
    /**
     * Resolve an item
     * @param ref item to be resolved
     * @return the resolved group
     */
    ModifierGroup resolve(ItemRef ref);
    /**
     * Fallback lookup by plain key, used by ItemRef when resolve(ref) gives null.
     */
    ModifierGroup resolveKey(String key);
}
