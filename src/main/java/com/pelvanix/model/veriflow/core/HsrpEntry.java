package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class HsrpEntry {
    private List<HsrpGroupEntry> groupEntries = new ArrayList<>();

    public List<HsrpGroupEntry> getGroupEntries() {
        return groupEntries;
    }

    public void setGroupEntries(List<HsrpGroupEntry> groupEntries) {
        this.groupEntries = groupEntries;
    }

    /**
     * @return the HSRP group of the given group number, or null when the entry has none
     */
    public HsrpGroupEntry findHsrpGroupEntryById(int groupId) {
        for (HsrpGroupEntry group : groupEntries) {
            if (String.valueOf(groupId).equals(group.getId())) {
                return group;
            }
        }
        return null;
    }
}
