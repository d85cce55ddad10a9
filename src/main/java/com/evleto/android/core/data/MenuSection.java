/*
 * Groups a named menu section's regular and optional tags and tracks a selected index. The two
 * filter methods each copy into a new list the tags that apply to a given order flag, leaving the
 * stored lists unchanged.
 */
package com.evleto.android.core.data;

import com.evleto.android.core.model.OrderFlag;
import com.evleto.android.core.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class MenuSection {
	
	private String name;
	private List<Tag> items;
	private List<Tag> optionalItems;
	/**
	 * -1 means no selection, since it is never a valid list index.
	 */
	private int selectedIndex = -1;

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public List<Tag> getItems() {
		return items;
	}

	public void setItems(List<Tag> items) {
		this.items = items;
	}

	public List<Tag> getOptionalItems() {
		return optionalItems;
	}

	/**
	 * Tags of rank 0 always pass; any other tag passes only when the flag matches its rank.
	 * optionalItems must be set first, because a null list throws.
	 */
	public List<Tag> filterOptionalItems(OrderFlag flag) {
		List<Tag> result = new ArrayList<>();
		for (Tag tag : optionalItems) {
			if ((tag.getRank() == 0) || flag.matches(tag.getRank())) {
				result.add(tag);
			}
		}
		return result;
	}

	/**
	 * Same rule as filterOptionalItems, applied to items.
	 */
	public List<Tag> filterItems(OrderFlag flag) {
		List<Tag> result = new ArrayList<>();
		for (Tag tag : items) {
			if ((tag.getRank() == 0) || flag.matches(tag.getRank())) {
				result.add(tag);
			}
		}
		return result;
	}

	public void setOptionalItems(List<Tag> optionalItems) {
		this.optionalItems = optionalItems;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
}
