/*
 * Builds a Menu from a response holding an isDraft flag and a categs array of sections. Sections
 * are read recursively: readSection handles one object, calling readSubCategories for nested
 * categs and readItems for its entries. readItems hands each entry to
 * OrderJsonParser.parseMenuEntry. One lookup map is passed through every level to parseMenuEntry,
 * and it becomes the menu's modifier groups only if it ends up non-empty.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.Menu;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.ModifierGroup;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.OrderJsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SectionParser extends BaseResponseParser {

    private static final String TAG = "af";

    @Override
    protected Object readModel(JsonReader reader) throws IOException {
        return readSections(reader);
    }

    private Menu readSections(JsonReader reader) throws IOException {

        Menu sectionList = new Menu();
        // Created once and shared by all sections and items parsed below, so anything
        // parseMenuEntry puts into it at any depth reaches the menu.
        Map<String, ModifierGroup> lookup = new HashMap<>();

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();

            if ("isDraft".equals(name)) {
                sectionList.setDraft(reader.nextBoolean());
            } else if ("categs".equals(name)) {
                readCategories(reader, sectionList, lookup);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // An empty lookup is never set, so a menu without modifier groups keeps its initial value
        // instead of receiving an empty map.
        if (!lookup.isEmpty()) {
            sectionList.setModifierGroups(lookup);
        }

        return sectionList;
    }

    private void readCategories(JsonReader reader, Menu sectionList, Map<String, ModifierGroup> lookup) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            MenuSection s = readSection(reader, lookup);
            if (s != null) {
                sectionList.addSection(s);
            }
        }
        reader.endArray();
    }

    private void readSubCategories(JsonReader reader, MenuSection section, Map<String, ModifierGroup> lookup) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            MenuSection s = readSection(reader, lookup);
            if (s != null && section != null) {
                section.addSubsection(s);
            }
        }
        reader.endArray();
    }

    /**
     * Keys here are matched ignoring case, so "ID" and "id" both set the section key.
     */
    private MenuSection readSection(JsonReader reader, Map<String, ModifierGroup> lookup) {

        MenuSection section = null;

        try {
            // The section is created before any reading, so even after a caught IOException a
            // partly filled section is returned and added by the caller.
            section = new MenuSection();
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("id".equalsIgnoreCase(name)) {
                    section.setKey(reader.nextString());

                } else if ("name".equalsIgnoreCase(name)) {
                    section.setTitle(reader.nextString());

                } else if ("type".equalsIgnoreCase(name)) {
                    // type is an integer code converted through MenuSection.DisplayMode.fromCode.
                    section.setDisplayMode(MenuSection.DisplayMode.fromCode(reader.nextInt()));

                } else if ("oId".equalsIgnoreCase(name)) {
                    // value is consumed but not used
                    reader.nextString();

                } else if ("hL".equalsIgnoreCase(name)) {
                    section.setHidden(reader.nextBoolean());

                } else if ("meta".equalsIgnoreCase(name)) {

                    // Keys in "meta" other than the two below are skipped.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if ("bundle".equalsIgnoreCase(name)) {
                            section.setIconUrl(reader.nextString());

                        } else if ("bundleId".equalsIgnoreCase(name)) {
                            section.setImageUrl(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                } else if ("categs".equalsIgnoreCase(name)) {
                    // Nested categs recurse through readSection with the same lookup, so sections
                    // can nest to any depth and still share one map.
                    readSubCategories(reader, section, lookup);

                } else if ("items".equalsIgnoreCase(name)) {
                    readItems(reader, section, lookup);

                } else if ("badge".equalsIgnoreCase(name)) {
                    section.setTag(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

        } catch (IOException e) {
            // The IOException is only logged here and does not propagate to readCategories or
            // readSubCategories.
            CoreUtils.logDebug(TAG, "Error parsing Section content " + e.getMessage());
        }

        return section;
    }

    private void readItems(JsonReader reader, MenuSection section, Map<String, ModifierGroup> lookup) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            MenuItem2 menuItem = OrderJsonParser.parseMenuEntry(reader, lookup, 0);

            // Entries for which parseMenuEntry returns null are dropped.
            if (menuItem != null && section != null) {
                section.addItem(menuItem);
            }
        }
        reader.endArray();
    }

}
