package com.pelvanix.model.appdiscovery.flowbased;

import java.util.HashSet;
import java.util.Set;

public class FlowBasedAppInventory {
    private Set<String> appIds = new HashSet<>();

    public Set<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }
}
