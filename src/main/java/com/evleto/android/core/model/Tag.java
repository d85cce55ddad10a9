/*
 * A serializable tag whose identity is its key alone. getName takes the segment after a "#" in the
 * key as the short name.
 */
package com.evleto.android.core.model;

import java.io.Serializable;

public class Tag implements Serializable {

	private String key;
    private String description;
	private int rank;

    private int count;

    public Tag() {
    }

    public Tag(String key) {
		this.key = key;
	}

    public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getName() {
		// The whole key is returned when it has no "#".
		String name = key;

		if (key.contains("#")) {
			// The segment after the first "#" is taken: "food#vegan" gives "vegan" and "a#b#c"
			// gives "b".
			name = key.split("#")[1];
		}

		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Tag tag = (Tag) o;

        // Only key is compared, so two tags with different rank, description or count are still
        // equal. key must be non-null for equals and hashCode.
        return this.key.equals(tag.key);

    }

	@Override
	public int hashCode() {
		return key.hashCode();
	}

}
