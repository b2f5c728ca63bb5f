/*
 * Models a hardware VTEP entity: its vendor, the switch device it sits on, and an
 * insertion-ordered set of L2 bridge references that addL2Bridge extends.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: hardware VTEP.
 */
public class HardwareVTEP extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.HardwareVTEP.config";
    private String vendor;

    private Set<Reference> l2Bridges = new LinkedHashSet<>();
    private Reference switchDeviceRef;

    public Set<Reference> getL2Bridges() {
        return l2Bridges;
    }

    public void setL2Bridges(Set<Reference> l2Bridges) {
        this.l2Bridges = l2Bridges;
    }

    public Reference getSwitchDeviceRef() {
        return switchDeviceRef;
    }

    public void setSwitchDeviceRef(Reference switchDeviceRef) {
        this.switchDeviceRef = switchDeviceRef;
    }

    public void addL2Bridge(Reference value) {
        // Goes through the getter, so a set installed with setL2Bridges receives the addition, and
        // a repeated reference is ignored by the set.
        getL2Bridges().add(value);
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
