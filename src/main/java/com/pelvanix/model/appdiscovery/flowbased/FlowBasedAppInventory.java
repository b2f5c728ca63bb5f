package com.pelvanix.model.appdiscovery.flowbased;

import java.util.HashSet;
import java.util.Set;

/**
 * A application discovery object as the collector sends it (read from JSON).
 */
public class FlowBasedAppInventory {
    private Set<String> appIds = new HashSet<>();

    public Set<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }
}
