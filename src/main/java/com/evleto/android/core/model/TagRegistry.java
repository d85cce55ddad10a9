/*
 * Keeps tags by key in insertion order, under a title and an Address2 group.
 */
package com.evleto.android.core.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class TagRegistry {

	private String title;
    private Address2 group;
	/**
	 * Adding a tag with a key already present replaces the stored tag but keeps its original
	 * position.
	 */
	private Map<String,Tag> tags = new LinkedHashMap<String, Tag>();

    public TagRegistry(String orderType) {
		// The orderType argument becomes the registry's title.
		this.title = orderType;
	}

    public Address2 getGroup() {
        return group;
    }

    public void setGroup(Address2 group) {
        this.group = group;
    }

    public void addTag(Tag tag) {
		// Null tags are ignored, both here and through addTags.
		if (tag != null) {
			tags.put(tag.getKey(), tag);
		}
	}

    public void addTags(Tag... tagSet) {
        for (Tag tag : tagSet) {
            addTag(tag);
        }
    }

	public Tag getTag(String key) {
		return tags.get(key);
	}

    public Collection<Tag> getAllTags() {
        // Returns the map's live values view, so later additions show up in it.
        return tags.values();
    }

}
