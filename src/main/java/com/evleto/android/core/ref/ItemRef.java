/*
 * ItemRef names a ModifierGroup by id and resolves it lazily. getItem first asks the resolver with
 * the ref itself, then by id when that gives null, and keeps any group found. The group is
 * transient, so a deserialized ref looks it up again on first use. Equality and hash use only the
 * id.
 */
package com.evleto.android.core.ref;

import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.utils.CoreUtils;

import java.io.Serializable;

public class ItemRef
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    private String id;

    private transient ModifierGroup item;

    private ItemResolver resolver;


    public ItemRef(String id, ItemResolver resolver) {
        this.id = CoreUtils.takeBeforeDoubleSemicolon(id);
        this.resolver = resolver;
    }


    public String getId() {
        return id;
    }

    public ModifierGroup getItem() {
        if (resolver != null) {
            // A null result is not kept, so each call retries both lookups until one succeeds.
            if (item == null) {
                item = resolver.resolve(this);
            }
            if (item == null) {
                item = resolver.resolveKey(getId());
            }
        }

        return item;
    }


    public ModifierGroup.OptionType getStatus() {
        // Gives NA when no resolver is set or neither lookup finds the group.
        return getItem() != null ? getItem().getType() : ModifierGroup.OptionType.NA;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ItemRef itemRef = (ItemRef) obj;

        return !(id != null ? !id.equals(itemRef.id) : itemRef.id != null);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }


}
