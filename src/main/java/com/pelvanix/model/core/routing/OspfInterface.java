package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.Reference;

/**
 * A ospf interface, as part of the model.
 */
public class OspfInterface {
    private Integer areaId;
    private boolean mtuIgnore;
    private Reference vnic;

    public Integer getAreaId() {
        return areaId;
    }

    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

    public boolean isMtuIgnore() {
        return mtuIgnore;
    }

    public void setMtuIgnore(boolean mtuIgnore) {
        this.mtuIgnore = mtuIgnore;
    }

    public Reference getVnic() {
        return vnic;
    }

    public void setVnic(Reference vnic) {
        this.vnic = vnic;
    }
}
