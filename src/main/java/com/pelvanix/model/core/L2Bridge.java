/*
 * Bridge entity holding only the references of the VLAN layer-2 networks it bridges, in insertion
 * order.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: L2 bridge.
 */
public class L2Bridge extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.L2Bridge.config";

    private Set<Reference> bridgedVlanL2NetworkRefs = new LinkedHashSet<>();

    public Set<Reference> getBridgedVlanL2NetworkRefs() {
        return bridgedVlanL2NetworkRefs;
    }

    public void setBridgedVlanL2NetworkRefs(Set<Reference> bridgedVlanL2NetworkRefs) {
        this.bridgedVlanL2NetworkRefs = bridgedVlanL2NetworkRefs;
    }
}
