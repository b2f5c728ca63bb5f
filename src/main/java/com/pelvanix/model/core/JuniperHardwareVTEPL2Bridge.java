/*
 * Bridge entity on one switch device. It ties a vni and a VLAN id to the VLAN layer-2 networks it
 * bridges, held as references.
 */
package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: juniper hardware VTEPL2 bridge.
 */
public class JuniperHardwareVTEPL2Bridge extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.JuniperHardwareVTEPL2Bridge.config";

    /**
     * Starts empty in insertion order; addBridgedVlanL2NetworkRef works on it through the getter,
     * so a null passed to the setter makes later adds throw NullPointerException.
     */
    private Set<Reference> bridgedVlanL2NetworkRefs = new LinkedHashSet<>();
    private Reference switchDeviceRef;
    /**
     * Kept as a string, while vni is a long defaulting to 0.
     */
    private String vlanId;
    private long vni;

    public Set<Reference> getBridgedVlanL2NetworkRefs() {
        return bridgedVlanL2NetworkRefs;
    }

    public void setBridgedVlanL2NetworkRefs(Set<Reference> bridgedVlanL2NetworkRefs) {
        this.bridgedVlanL2NetworkRefs = bridgedVlanL2NetworkRefs;
    }

    public Reference getSwitchDeviceRef() {
        return switchDeviceRef;
    }

    public void setSwitchDeviceRef(Reference switchDeviceRef) {
        this.switchDeviceRef = switchDeviceRef;
    }

    public String getVlanId() {
        return vlanId;
    }

    public void setVlanId(String vlanId) {
        this.vlanId = vlanId;
    }

    public long getVni() {
        return vni;
    }

    public void setVni(long vni) {
        this.vni = vni;
    }

    public void addBridgedVlanL2NetworkRef(Reference value) {
        getBridgedVlanL2NetworkRefs().add(value);
    }
}
