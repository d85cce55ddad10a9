/*
 * Hierarchy node with name, id, parent, children, and selectable/expanded flags.
 */
package com.evleto.android.core.model;

import java.util.List;

public interface MenuNode extends Hierarchical {
   String getName();
   String getId();
   MenuNode getParent();
   List<? extends MenuNode> getChildren();
   boolean isSelectable();
   boolean isExpanded();
}
