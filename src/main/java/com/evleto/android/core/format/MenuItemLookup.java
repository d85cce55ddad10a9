/*
 * Resolves item keys to menu items through the session's menu repository, as one shared instance.
 */
package com.evleto.android.core.format;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.ref.ResourceResolver;

public class MenuItemLookup implements ResourceResolver {

  private static MenuItemLookup instance = new MenuItemLookup();

  public static MenuItemLookup getInstance() {
    return instance;
  }

  private MenuItemLookup() {}

  @Override
  public MenuItem2 resolve(String itemKey) {
    // The section lookup is tried first; only when it finds nothing and a menus map exists is the
    // key looked up there, and items found that way are marked as coming from the fallback.
    MenuItem2 found = CoreManager.getInstance().getSession().getMenuRepository().getMenuForSection(itemKey);
    if(found == null && CoreManager.getInstance().getSession().getMenuRepository().getMenus() != null) {
      found = CoreManager.getInstance().getSession().getMenuRepository().getMenus().get(itemKey);
      if (found != null) {
        found.setFromFallback(true);
      }
    }
    return found;
  }

  private Object readResolve() {
    return instance;
  }
}
