package com.pelvanix.model.appdiscovery.flowbased;

import com.pelvanix.model.core.BaseDataEntity;

import java.util.HashSet;
import java.util.Set;

/**
 * The inventory of the flow-based discovered applications of one manager: the model keys of its
 * applications, as the config store holds it.
 */
public class FlowBasedAppInventory extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.FlowBasedAppInventory.config";
    private Set<String> appIds = new HashSet<>();

    public Set<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }
}
