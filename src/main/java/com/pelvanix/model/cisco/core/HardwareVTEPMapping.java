/*
 * Pairs a VLAN id, kept as a string, with a VNI held as a long; if the VNI is never set it reads
 * 0, which can't be told apart from a VNI set to 0.
 */
package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical physical switch object of the config store.
 */
public class HardwareVTEPMapping extends BaseDataEntity {
    private String vlanId;
    private long vni;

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
}
