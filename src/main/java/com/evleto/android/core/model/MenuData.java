/*
 * Holds the menu outline: section targets keyed by section key, kept in the order of the map that
 * setSections is given, plus the options topic and any loaded option groups. getTargets,
 * getSections and findSection all walk that same map, so they follow its order and see any later
 * change to it.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.command.SectionTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The menu's outline as the server lists it: its sections, each behind the target it is loaded
 * through, in server order, and the topic its options are published under.
 */
public class MenuData {

    private String id;
    private String optionsTopic;
    private Map<String, ModifierGroup> options;
    private Map<String, SectionTarget> sections = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setOptionsTopic(String optionsTopic) {
        this.optionsTopic = optionsTopic;
        // The menu is known by the topic of its options.
        if (id == null) {
            // Only the first non-null topic becomes the id; a later call changes the topic but
            // leaves the id as it was.
            id = optionsTopic;
        }
    }

    public String getOptionsTopic() {
        return optionsTopic;
    }

    /**
     * The option groups already loaded for this menu, or null.
     */
    public Map<String, ModifierGroup> getOptions() {
        return options;
    }

    /**
     * The section targets by section key, in server order.
     */
    public void setSections(Map<String, SectionTarget> sections) {
        // The given map is kept as is, not copied; null becomes an empty map, so the readers below
        // never meet a null map.
        this.sections = sections != null ? sections : new LinkedHashMap<String, SectionTarget>();
    }

    public Collection<SectionTarget> getTargets() {
        // A view of the map's values, not a copy, so it follows later changes to the map.
        return sections.values();
    }

    /**
     * The sections behind the targets; targets without a section are left out.
     */
    public List<MenuSection> getSections() {
        List<MenuSection> list = new ArrayList<>();
        for (SectionTarget target : sections.values()) {
            if (target.getSection() != null) {
                list.add(target.getSection());
            }
        }
        return list;
    }

    /**
     * The target with the given transaction id, or null.
     */
    public SectionTarget findSection(String transactionId) {
        // A null id matches nothing; if two targets share an id, the first in map order wins.
        if (transactionId != null) {
            for (SectionTarget target : sections.values()) {
                if (transactionId.equals(target.getTransactionId())) {
                    return target;
                }
            }
        }
        return null;
    }
}
