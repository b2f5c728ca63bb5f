/*
 * Groups switches into a fabric as a list of References, which keeps insertion order and allows
 * the same Reference twice.
 */
package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical physical switch object of the config store.
 */
public class DeviceFabric extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.DeviceFabric.config";
    private List<Reference> switches = new ArrayList<>();

    public List<Reference> getSwitches() {
        return switches;
    }

    public void setSwitches(List<Reference> switches) {
        this.switches = switches;
    }

    public void addSwitch(Reference value) {
        // Re-creates the list if setSwitches(null) cleared it, so an add after that starts a fresh
        // one-element list instead of throwing.
        if (switches == null) {
            switches = new ArrayList<>();
        }
        switches.add(value);
    }
}
