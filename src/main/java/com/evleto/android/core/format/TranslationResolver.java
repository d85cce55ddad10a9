package com.evleto.android.core.format;

import android.text.TextUtils;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.model.DisplayContext;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuOption;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.ref.ItemResolver;

/**
 * A singleton class tasked with resolving descriptions of entities in the menu domain.
 * A default context is supplied and may be overridden with a call to setDefaultLookup, otherwise
 * the context may be passed to the resolveName and resolveOptionName methods
 */
public class TranslationResolver implements ItemResolver {

  // Format of the keys used to look up option names: "<group key>#<option id>"
  public static String keyFormat = "%s#%d";

  /**
   * @return a singleton instance of this resolver
   */
  public static TranslationResolver getInstance() {
    return instance;
  }

  private static TranslationResolver instance = new TranslationResolver();

  /**
   * @param descriptionKey the key identifying a ModifierGroup
   * @return a resolved ModifierGroup, or null if none exists for the given descriptionKey
   */
  @Override
  public ModifierGroup resolveKey(String descriptionKey) {
    Menu menu = CoreManager.getInstance().getSession().getMenu();
    if(menu != null && menu.getModifierGroups() != null) {
      return menu.getModifierGroups().get(descriptionKey);
    } else if (CoreManager.getInstance().getSession().getMenuRepository().getOptions() != null) {
      // no menu open (a past order): the options recovered with its items
      return CoreManager.getInstance().getSession().getMenuRepository().getOptions().get(descriptionKey);
    } else {
      return null;
    }
  }

  /**
   * @param modifierGroupRef the external reference used to identify an item
   * @return a resolved ModifierGroup, or null if none exists for the given reference
   */
  @Override
  public ModifierGroup resolve(ItemRef modifierGroupRef) {
    return CoreManager.getInstance().getSession().getModifierRegistry().findModifierGroup(modifierGroupRef);
  }


  /**
   * The default DisplayContext for this resolver
   */
  private DisplayContext defaultLookup;

  /**
   * Resolve the name of a given ModifierGroup in the default context
   *
   * @param modifier the group whose display name is to be resolved
   * @return a string representation for the given ModifierGroup, or null if none exists
   */
  public String getName(ModifierGroup modifier) {
    return resolveName(modifier, null);
  }

  /**
   * Resolve the name of a given ModifierGroup option in the default context
   *
   * @param modifier the group whose display name is to be resolved
   * @return a string representation for the given ModifierGroup option, or null if none exists
   */
  public String getOptionName(ModifierGroup modifier, MenuOption option) {
    return resolveOptionName(modifier, option, null);
  }

  /**
   * Set the default context lookup to the supplied DisplayContext
   * @param context the DisplayContext to be used or calls to resolveName with a null context
   */
  public void setDefaultLookup(DisplayContext context) {
    this.defaultLookup = context;
  }

  /**
   * Resolves the name of the MenuOption held by the given ModifierGroup in the supplied context
   * @param modifier a ModifierGroup containing the MenuOption to be resolved
   * @param option the ModifierGroup option to resolve
   * @param lookup an optional DisplayContext to help resolve names, the default one is used if null
   *
   * @return the resolved name for the option, or null if nothing is found or no lookup is available
   */
  public String resolveOptionName(ModifierGroup modifier, MenuOption option, DisplayContext lookup) {
    lookup = lookup != null ? lookup : defaultLookup;
    if(lookup != null) {
      // The option is looked up by its group key first, then by the group description, each joined
      // with the option id.
      String fullKey = String.format(keyFormat, modifier.getKey(), option.getId());
      String fallbackKey = String.format(keyFormat, modifier.getDescription(), option.getId());
      // Only a non-empty entry counts, so an empty string falls through to the next key.
      if(!TextUtils.isEmpty(lookup.get(fullKey))) {
        return lookup.get(fullKey);
      } else if(!TextUtils.isEmpty(lookup.get(fallbackKey))){
        return lookup.get(fallbackKey);
      }
    }
    return null;
  }

  /**
   * Resolves the name of the given ModifierGroup in the supplied context
   *
   * @param modifier the ModifierGroup whose name is to be resolved
   * @param lookup an optional DisplayContext to help resolve names, the default one is used if null
   *
   * @return the resolved name for the modifier, or null if nothing is found or no lookup is available
   */
  public String resolveName(ModifierGroup modifier, DisplayContext lookup) {
    lookup = lookup != null ? lookup : defaultLookup;
    if(lookup != null) {
      // An empty translation counts as missing, and the description is tried next.
      if(!TextUtils.isEmpty(lookup.get(modifier.getKey()))) {
        return lookup.get(modifier.getKey());
      } else if(!TextUtils.isEmpty(lookup.get(modifier.getDescription()))) {
        return lookup.get(modifier.getDescription());
      }
    }
    return null;
  }

  private TranslationResolver() {}

  /**
   * readResolve returns the singleton instance of this class when a new instance is deserialized
   *
   * @return the lone instance of this resolver
   */
  private Object readResolve() {
    return instance;
  }

}
