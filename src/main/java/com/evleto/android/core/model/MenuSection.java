/*
 * Models one node of a menu tree: a section that owns ordered lists of subsections and items, sets
 * itself as their parent or section when they are added, and exposes them to generic MenuNode
 * code. Lookups walk the tree depth-first, checking a section's own items before descending into
 * its subsections in list order, and replaceItem swaps an item in place at the same position.
 * Display text comes from an optional translator keyed by the section key, falling back to the
 * stored title and description. Option image groups are picked per call, from this section's own
 * groups or, when it has none, from its parent's groups whose sub id equals this section's key.
 * pruneBy drops items unavailable for an order type and removes subsections left empty.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import com.evleto.android.core.command.SectionTarget;
import com.evleto.android.core.image.ImageJsonWriter;
import com.evleto.android.core.image.ItemImage;
import com.evleto.android.core.model2.Operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A menu section holding subsections and items.
 */
public class MenuSection implements MenuNode {
	/**
	 * Static and non-final, so a change applies to every section at once; getLocalizedDescription
	 * formats it with the section key.
	 */
	public static String descriptionFormat = "%s#desc";

	/**
	 * Each mode carries an integer code; fromCode scans values() and maps an unknown code, such as
	 * 7, to AUTODETECT instead of throwing.
	 */
	public enum DisplayMode {
		AUTODETECT(0), SUBSECTIONS(1), CATEGORIES(2), ITEMS(3), RECOMMENDED(4);

		private int code;

		DisplayMode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static DisplayMode fromCode(int code) {
			for (DisplayMode type : DisplayMode.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}

			return DisplayMode.AUTODETECT;
		}
	}

	private MenuSection parent;
	private String title;
	private String key;
	private String description;
	private DisplayMode displayMode = DisplayMode.AUTODETECT;
	/**
	 * Null until the first addSubsection; getSubsections hides that behind an empty list, while
	 * getChildren falls back to items when it is null.
	 */
	private List<MenuSection> subsections;
	/**
	 * Null until the first addItem or insertItem, and pruneBy counts a null list as empty.
	 */
	private List<MenuItem2> items;
	private boolean hidden;
	private String imageUrl;
	private String iconUrl;
	private Operation source;
	private OpeningHours schedule;
	private String tag;
	/**
	 * Overwritten by every getPreferredGroup call, so it only holds the latest pick.
	 */
	private ItemImage preferredGroup = new ItemImage();
	private List<ItemImage> optionGroups = new ArrayList<>();
	/**
	 * When null, the localized title and description fall back to the stored values.
	 */
	private DisplayContext translator;

	public MenuSection() {
	}

	public MenuSection(String key) {
		this();
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String getId() {
		return key;
	}

	@Override
	public String getName() {
		return getLocalizedTitle();
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getLocalizedTitle() {
		// A non-empty translation of the key wins; a null or empty one, both caught by
		// TextUtils.isEmpty, falls back to the stored title.
		if (translator != null) {
			if (!TextUtils.isEmpty(translator.translate(key))) {
				return translator.translate(key);
			}
		}

		return getTitle();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocalizedDescription() {
		// For key "mains" this looks up "mains#desc", so descriptions use a translation key
		// separate from the title's.
		String descKey = String.format(descriptionFormat, key);
		if (translator != null) {
			if (!TextUtils.isEmpty(translator.translate(descKey))) {
				return translator.translate(descKey);
			}
		}
		return getDescription();
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setHiddenFromInt(int hidden) {
		// Only 1 counts as hidden; 0, 2 or any other value clears the flag.
		this.hidden = hidden == 1;
	}

	public void addItem(MenuItem2 item) {
		// The list is created on first use and duplicates are not checked, so adding the same item
		// twice lists it twice.
		if (items == null) {
			items = new ArrayList<>();
		}

		items.add(item);
		item.setSection(this);
	}

	public void insertItem(int index, MenuItem2 item) {
		if (items == null) {
			items = new ArrayList<>();
		}

		// Indexes 0 to size inclusive are accepted, size meaning append; any other index is
		// ignored without error and the item's section is left unchanged.
		if (index >= 0 && index <= items.size()) {
			items.add(index, item);
			item.setSection(this);
		}
	}

	/**
	 * Setting this section as the parent is what lets findGroupByName and getPreferredGroup reach
	 * the parent's option groups.
	 */
	public void addSubsection(MenuSection subsection) {
		if (subsections == null) {
			subsections = new ArrayList<>();
		}

		subsections.add(subsection);
		subsection.setParent(this);
	}

	public List<MenuSection> getSubsections() {
		// The empty list returned before anything is added is immutable; afterwards the live list
		// is returned, so a caller's changes alter this section.
		return subsections == null ? Collections.<MenuSection>emptyList()
				: subsections;
	}

	public List<MenuItem2> getItems() {
		return items == null ? Collections.<MenuItem2>emptyList() : items;
	}

	public void setParent(MenuSection parent) {
		this.parent = parent;
	}

	public MenuItem2 findItemById(String id) {
		return findItemRecursiveById(this, id);
	}

	/**
	 * The whole subtree is searched by id first and only then by name, so an id match anywhere
	 * beats a name match closer to this section.
	 */
	public MenuItem2 findItemByIdOrName(String id) {
		MenuItem2 item = findItemRecursiveById(this, id);
		if (item == null) {
			return findItemRecursiveByName(this, id);
		}

		return item;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public Operation getSource() {
		return source;
	}

	public void setSource(Operation source) {
		this.source = source;
	}

	/**
	 * The target this section is loaded through.
	 */
	public SectionTarget getSection() {
		// Null both when there is no source and when the source is some other Operation.
		return source instanceof SectionTarget ? (SectionTarget) source : null;
	}

	public void setTarget(SectionTarget target) {
		setSource(target);
	}

	/**
	 * Returns null without a source, the source itself when it already is a SectionTarget, or a
	 * new SectionTarget that copies the source's transaction id and sequence and points at this
	 * section.
	 */
	public SectionTarget toSnapshot() {
		SectionTarget snap = null;

		if (source != null) {
			if (source instanceof SectionTarget) {
				snap = (SectionTarget) source;
			} else {
				snap = new SectionTarget();
				snap.setTransactionId(source.getTransactionId());
				snap.setSequence(source.getSequence());
				snap.setSection(this);
			}
		}

		return snap;
	}

	public OpeningHours getSchedule() {
		return schedule;
	}

	public void setScheduleFromString(String schedule) {
		this.schedule = OpeningHours.parseDaily(schedule);
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public List<ItemImage> getOptionGroups() {
		return optionGroups;
	}

	public void setOptionGroups(List<ItemImage> optionGroups) {
		this.optionGroups = optionGroups;
	}

	/**
	 * A section without its own groups defers to its parent; otherwise it picks among groups whose
	 * sub id equals name and, if none matches, falls back to pickRandomGroup on this section, so a
	 * section with an empty group list and no parent ends with a fresh empty ItemImage.
	 */
	private ItemImage findGroupByName(String name) {
		ItemImage match = null;

		if (optionGroups == null || optionGroups.isEmpty()) {
			// Check parent
			if (parent != null) {
				match = parent.findGroupByName(name);
			}
		} else {
			// Check available groups
			ArrayList<ItemImage> matches = new ArrayList<>();
			for (ItemImage option : optionGroups) {
				if (option.getSubId() != null && option.getSubId().equals(name)) {
					matches.add(option);
				}
			}

			if (!matches.isEmpty()) {
				// Pick a random match
				int index = (int) (Math.random() * Math.pow(10, (matches
						.size() / 10) + 1)) % matches.size();
				match = matches.get(index);
			}
		}

		return match == null ? pickRandomGroup() : match;
	}

	/**
	 * Returns true when, after pruning, no subsections and no items remain, which tells the
	 * parent's loop to remove this section; a section that never had children also reports true.
	 */
	public boolean pruneBy(OrderType type, List<String> allowedNutrition) {
		boolean doneSections = true;
		if (subsections != null) {
			Iterator<MenuSection> sectionIterator = subsections.iterator();

			while (sectionIterator.hasNext()) {
				MenuSection subsection = sectionIterator.next();
				if (subsection.pruneBy(type, allowedNutrition)) {
					// Removing through the iterator avoids a ConcurrentModificationException while
					// the list is being walked.
					sectionIterator.remove();
				}
			}

			doneSections = subsections.isEmpty();
		}

		boolean doneItems = true;
		if (items != null) {
			Iterator<MenuItem2> itemIterator = items.iterator();

			while (itemIterator.hasNext()) {
				MenuItem2 item = itemIterator.next();
				item.setAllowedTypes(allowedNutrition);
				if (!item.isAvailableFor(type)) {
					itemIterator.remove();
				}
			}

			doneItems = items.isEmpty();
		}

		return doneItems && doneSections;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}

		if (this == other) {
			return true;
		}

		if (!(other instanceof MenuSection)) {
			return false;
		}

		MenuSection section = (MenuSection) other;
		// A section with a null key equals only itself, through the identity check above.
		return getKey() != null && getKey().equals(section.getKey());
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public MenuNode getParent() {
		return parent;
	}

	@Override
	public boolean isExpanded() {
		return hidden;
	}

	@Override
	public List<? extends MenuNode> getChildren() {
		// A section with a subsection list exposes only that list; its items show as children only
		// when it has no subsection list, and the result is null when it has neither.
		return subsections != null ? subsections : items;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	public void replaceItem(String itemId, MenuItem2 newItem) {
		replaceItemRecursive(this, itemId, newItem);
	}

	public String formatOptions() {
		// An empty string stands in for JSON when there are no groups.
		return optionGroups.isEmpty() ? "" : new ImageJsonWriter().toJson(optionGroups);
	}

	@Override
	public ItemImage getPreferredGroup() {
		// With no own groups the parent picks among its groups whose sub id equals this section's
		// key, a root section gets a fresh empty ItemImage, and otherwise one of this section's
		// groups is picked, so repeated calls may return different groups.
		if (optionGroups.isEmpty()) {
			// Check if parent has available groups
			if (parent != null) {
				preferredGroup = parent.findGroupByName(getKey());
			} else {
				preferredGroup = new ItemImage();
			}
		} else {
			preferredGroup = pickRandomGroup();
		}

		return preferredGroup;
	}

	public void setTranslator(DisplayContext translator) {
		this.translator = translator;
		// The translator is stored here and in every descendant section reached through
		// getChildren; items are not given it, and a section whose children are items stops the
		// descent.
		if (getChildren() != null) {
			for (MenuNode child : getChildren()) {
				if (child instanceof MenuSection) {
					((MenuSection) child).setTranslator(translator);
				}
			}
		}
	}

	/**
	 * Unlike setTranslator, this does not store the translator on this section; it walks
	 * getChildren and hands it to each child section and each item.
	 */
	public void applyTranslator(DisplayContext translator) {
		if (getChildren() != null) {
			for (MenuNode node : getChildren()) {
				if (node instanceof MenuSection) {
					((MenuSection) node).applyTranslator(translator);
				} else if (node instanceof MenuItem2) {
					((MenuItem2) node).applyTranslator(translator);
				}
			}
		}
	}

	public DisplayContext getTranslator() {
		return this.translator;
	}

	/**
	 * The first group for which neither hasMiId nor hasSubId holds is returned directly. Otherwise
	 * random draws repeat while the drawn group has a sub id, at most twice the group count (8
	 * draws for 4 groups), and the last draw is kept even if it still has one; with no groups a
	 * new empty ItemImage is returned.
	 */
	private ItemImage pickRandomGroup() {
		ItemImage random = new ItemImage();

		// Prefer a group that has no ids set
		boolean found = false;
		for (ItemImage group : optionGroups) {
			if (!group.hasMiId() && !group.hasSubId()) {
				random = group;
				found = true;
				break;
			}
		}

		if (!found && !optionGroups.isEmpty()) {
			int attempts = 0;
			do {
				// Cycle through random matches
				int index = (int) (Math.random() * Math.pow(10, (optionGroups
						.size() / 10) + 1)) % optionGroups.size();
				random = optionGroups.get(index);

				attempts++;
			} while (attempts < optionGroups.size() * 2 && random.hasSubId());
		}

		return random;
	}

	/**
	 * Returns the first match of a depth-first walk over node and its descendants in list order,
	 * or null when none matches.
	 */
	private MenuItem2 findItemRecursiveById(MenuSection node, String itemId) {
		MenuItem2 found = null;

		for (MenuItem2 item : node.getItems()) {
			if (item.getId().equals(itemId)) {
				return item;
			}
		}

		// Subsections are searched only when none of the items above matches.
		for (MenuSection sub : node.getSubsections()) {
			found = findItemRecursiveById(sub, itemId);
			if (found != null) {
				break;
			}
		}

		return found;
	}

	/**
	 * Same walk as findItemRecursiveById, but compares getName with itemName; null when no name
	 * matches.
	 */
	private MenuItem2 findItemRecursiveByName(MenuSection node, String itemName) {
		MenuItem2 found = null;

		for (MenuItem2 item : node.getItems()) {
			if (item.getName().equals(itemName)) {
				return item;
			}
		}

		for (MenuSection sub : node.getSubsections()) {
			found = findItemRecursiveByName(sub, itemName);
			if (found != null) {
				break;
			}
		}

		return found;
	}

	/**
	 * Replaces only the first item with itemId, in node's own items if present, otherwise in the
	 * first subsection subtree that holds it; returns whether a replacement happened.
	 */
	private boolean replaceItemRecursive(MenuSection node, String itemId,
			MenuItem2 newItem) {
		boolean found = false;

		if (node.items != null) {
			int removeIndex = -1;
			int index = 0;
			Iterator<MenuItem2> iterator = node.items.iterator();

			// Find index of item to remove
			while (iterator.hasNext() && removeIndex == -1) {
				MenuItem2 item = iterator.next();
				if (item.getId().equals(itemId)) {
					removeIndex = index;
					iterator.remove();
				}

				index++;
			}

			if (removeIndex != -1) {
				found = true;
				// Reinserting at the removed position keeps order: replacing B in [A, B, C] leaves
				// [A, C], then inserting at 1 gives [A, new, C]; insertItem also points the new
				// item at this section.
				node.insertItem(removeIndex, newItem);
			}
		}

		if (!found && node.subsections != null) {
			Iterator<MenuSection> iterator = node.subsections.iterator();
			while (iterator.hasNext() && !found) {
				MenuSection section = iterator.next();
				found = replaceItemRecursive(section, itemId, newItem);
			}
		}

		return found;
	}
}
