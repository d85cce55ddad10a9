/*
 * Turns a list of menu nodes into the flattened views a sectioned menu needs. The visible-section
 * list replaces each SUBSECTIONS section with its subsections, and the leaf list holds the
 * selectable items. Both lists are built lazily and cached. setSections prunes empty nodes from
 * the given list in place and resets the caches and the selection, so it must run before any
 * query. Index helpers map a selection or an item to positions in these lists, and the static
 * routines arrange a section's descendants so that featured items lead and expanded nodes are
 * dropped.
 */
package com.evleto.android.core.payment.session;

import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuNode;
import com.evleto.android.core.model.MenuSection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SectionList {

    private List<? extends MenuNode> sections;
    private List<MenuNode> visibleSections;
    private List<MenuNode> leafSections;
    private MenuNode selected;

    /**
     * The source list must support Iterator.remove, or pruning throws
     * UnsupportedOperationException; the caches are cleared so they are rebuilt from the new
     * sections.
     */
    public void setSections(List<? extends MenuNode> source) {
        pruneEmpty(source);
        sections = source;
        visibleSections = null;
        leafSections = null;
        selected = null;
    }

    public int size2() {
        return getVisibleSections() != null ? getVisibleSections().size() : 0;
    }

    public void setSelected(MenuNode selected) {
        this.selected = selected;
    }

    public MenuNode getSelected() {
        return selected;
    }

    /**
     * Only a MenuSection in SUBSECTIONS mode is expanded, one level deep, and the section itself
     * is not listed. For example, [A, B(SUBSECTIONS: B1, B2), C] gives [A, B1, B2, C].
     */
    public List<MenuNode> getVisibleSections() {
        if (visibleSections == null) {
            visibleSections = new ArrayList<>();
            for (MenuNode src : sections) {
                if (src instanceof MenuSection) {
                    MenuSection section = (MenuSection)src;
                    if (section.getDisplayMode() == MenuSection.DisplayMode.SUBSECTIONS) {
                        for (MenuNode node : section.getSubsections()) {
                            visibleSections.add(node);
                        }
                        continue;
                    }
                }
                visibleSections.add(src);
            }
        }

        return visibleSections;
    }

    /**
     * With no selection the index is 0; a nested selection maps to its own index if it is
     * visible, else to the index of its nearest visible ancestor, and -1 if none is visible.
     */
    public int selectedIndex() {
        int result = 0;

        if (selected == null) {
            result = 0;
        } else if (selected.getParent() == null) {
            // A top-level selection that is not visible, such as a SUBSECTIONS section, yields -1.
            result = indexOfSection(getVisibleSections(), selected);
        } else {
            // For example, a selected item inside subsection B1 is not itself visible, so
            // findVisibleParent climbs to B1 and the index of B1 is returned.
            MenuNode vParent = indexOfSection(getVisibleSections(), selected) != -1 ? selected : findVisibleParent(selected);
            result = indexOfSection(getVisibleSections(), vParent);
        }

        return result;
    }

    /**
     * Gives the position among the leaf items; an item that is not found also gives 0, the same as
     * the first item.
     */
    public int indexOfItem(MenuNode item) {
        return indexOfIn(item, getLeafSections());
    }

    /**
     * A parent that is not a MenuSection has an empty children list, so the result is then 0.
     */
    public int indexWithin(MenuNode child, MenuNode parent) {
        return indexOfIn(child, childrenOf(parent));
    }

    /**
     * A MenuSection contributes its arranged children, with featured items first and expanded
     * nodes and nested sections dropped; any other node contributes its selectable descendants in
     * tree order.
     */
    public List<MenuNode> getLeafSections() {
        if (leafSections == null) {
            leafSections = new ArrayList<>();

            for (MenuNode child : sections) {
                if (child instanceof MenuSection) {
                    for (MenuNode descendant : childrenOf(child)) {
                        leafSections.add(descendant);
                    }
                } else {
                    collectLeafInto(child, leafSections);
                }
            }
        }

        return leafSections;
    }

    /**
     * Climbs until it reaches a visible ancestor or a top-level node. A top-level node is returned
     * even if it is not visible, and null is returned when the node has no parent.
     */
    public MenuNode findVisibleParent(MenuNode node) {
        MenuNode result = node.getParent();

        while (result != null && result.getParent() != null && indexOfSection(getVisibleSections(), result) == -1) {
            result = result.getParent();
        }

        return result;
    }

    /**
     * Passing false makes arrangeSections remove nested sections, leaving only item-level
     * children.
     */
    public static List<MenuNode> childrenOf(MenuNode section) {
        return collectSections(section, false);
    }

    /**
     * Returns a new empty list for any node that is not a MenuSection; for a section, its
     * descendants are gathered and then arranged in place.
     */
    public static List<MenuNode> collectSections(MenuNode source, boolean filtered) {
        List<MenuNode> result = new ArrayList<>();
        MenuSection s = null;
        if (source instanceof MenuSection) {
            s = (MenuSection)source;
        }

        if (s != null) {
            result = collectDescendants(s);
            arrangeSections(result, s, !filtered);

            return result;
        }

        return result;
    }

    /**
     * Works in place in up to three passes: it drops expanded nodes, moves featured items forward
     * and, when includeRelated is set, drops every MenuSection entry.
     */
    private static void arrangeSections(List collected, MenuSection s, boolean includeRelated) {
        // get rid of expanded sections
        Iterator it = collected.listIterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof MenuNode) {
                if (((MenuNode)obj).isExpanded()) {
                    it.remove();
                }
            }
        }
        List liftedItems = new ArrayList();
        List liftedSecs = new ArrayList();

        // Featured items are gathered from the end backwards, so they are moved in the reverse of
        // their list order.
        for (int i=collected.size()-1; i >= 0; i--) {
            Object obj = collected.get(i);

            if (obj instanceof MenuItem2 && ((MenuItem2)obj).isFeatured()) {
                liftedItems.add((MenuItem2)collected.get(i));
            } else if (obj instanceof MenuSection) {
                liftedSecs.add((MenuSection)obj);
            }
        }

        if (s != null) {
            liftedSecs.add(s);
        }

        // move featured items to the start of their enclosing section, or to the top
        if (!liftedItems.isEmpty()) {
            // Once a backward search finds no enclosing section, featureSec stays false and every
            // later featured item goes to index 0 without searching.
            boolean featureSec = true;
            for (int i=0; i < liftedItems.size(); i++) {
                Object item = liftedItems.get(i);
                int insert = 0;
                if (featureSec) {
                    // For example, in [S, x, f] with f featured, the search starts at x (index 1),
                    // steps back to S at 0, and f is reinserted at 1, giving [S, f, x].
                    insert = collected.indexOf(item)-1;
                    featureSec = false;
                    while (insert >= 0) {
                        if (collected.get(insert) instanceof MenuSection) {
                            insert += 1;
                            featureSec = true;
                            break;
                        }
                        insert -= 1;
                    }

                    if (insert < 0) {
                        insert = 0;
                        featureSec = false;
                    }
                }
                // Removing before inserting is sound because insert never exceeds the item's
                // current index, so the removal does not shift the target slot.
                collected.remove(item);
                collected.add(insert, item);
            }
        }

        if (includeRelated) {
            it = collected.listIterator();
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj instanceof MenuSection) {
                    it.remove();
                }
            }
        }
    }

    private static List<MenuNode> collectDescendants(MenuNode source) {
        List<MenuNode> result = null;
        // Only a non-selectable node is expanded; a selectable one yields null rather than an
        // empty list.
        if (!source.isSelectable()) {
            result = new ArrayList<MenuNode>();
            appendDescendants(source, result);
        }

        return result;
    }

    /**
     * Depth-first pre-order: every child is added, and each non-selectable child is followed by
     * its own descendants.
     */
    private static void appendDescendants(MenuNode s, List<MenuNode> result) {
        if (s.getChildren() != null) {
            for (MenuNode src : s.getChildren()) {
                if (src.isSelectable()) {
                    result.add(src);
                } else {
                    result.add(src);
                    appendDescendants(src, result);
                }
            }
        }
    }

    /**
     * Drops nodes that have no children, or no arranged children or selectable descendants, so no
     * empty section is ever shown.
     */
    private void pruneEmpty(List<? extends MenuNode> source) {
        Iterator<? extends MenuNode> it = source.iterator();
        while (it.hasNext()) {
            MenuNode node = it.next();
            if (node.getChildren() == null || node.getChildren().isEmpty()) {
                it.remove();
            } else {
                // A section is kept only if its arranged children, without nested sections, are
                // non-empty; any other node also counts the selectable descendants appended here.
                List<MenuNode> children = SectionList.childrenOf(node);
                if (!(node instanceof MenuSection)) {
                    collectLeafInto(node, children);
                }
                if (children.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the first index matched by equals, and 0 when nothing matches, so a miss looks the
     * same as position 0.
     */
    private int indexOfIn(MenuNode item, List<? extends MenuNode> source) {
        int result = 0;

        for (int i=0; i < source.size(); i++) {
            if (item.equals(source.get(i))) {
                result = i;
                break;
            }
        }

        return result;
    }

    private static void collectLeafInto(MenuNode node, List<MenuNode> target) {
        // A selectable node counts as a leaf and its children are not visited; otherwise the
        // recursion goes through its children in order.
        if (node.isSelectable()) {
            target.add(node);
        } else if (node.getChildren() != null) {
            for (int i=0; i < node.getChildren().size(); i++) {
                collectLeafInto(node.getChildren().get(i), target);
            }
        }
    }

    private int indexOfSection(List<? extends MenuNode> sections, MenuNode item) {
        // Matches with equals and returns -1 when the item is absent, unlike indexOfIn.
        return sections.indexOf(item);
    }
}
