/*
 * Holds a count together with the set of underlay network references it goes with;
 * addUnderlayNetwork writes into the live set.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: subnet host group count.
 */
public class SubnetHostGroupCount extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.SubnetHostGroupCount.config";

    /**
     * A boxed Integer, so it stays null until set, which is distinct from 0; unboxing a null count
     * into an int throws NullPointerException.
     */
    private Integer count;
    private Set<Reference> underlayNetworks = new LinkedHashSet<>();

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Set<Reference> getUnderlayNetworks() {
        return underlayNetworks;
    }

    public void setUnderlayNetworks(Set<Reference> underlayNetworks) {
        this.underlayNetworks = underlayNetworks;
    }

    public void addUnderlayNetwork(Reference value) {
        getUnderlayNetworks().add(value);
    }
}
