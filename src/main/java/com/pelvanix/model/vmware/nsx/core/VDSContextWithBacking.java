package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * The canonical vds context with backing as the programs store it in the config store.
 */
public class VDSContextWithBacking extends BaseDataEntity {
    private Reference dvpg;
    private Reference dvs;
    private Integer mtu;

    public Reference getDvpg() {
        return dvpg;
    }

    public void setDvpg(Reference dvpg) {
        this.dvpg = dvpg;
    }

    public Reference getDvs() {
        return dvs;
    }

    public void setDvs(Reference dvs) {
        this.dvs = dvs;
    }

    public Integer getMtu() {
        return mtu;
    }

    public void setMtu(Integer mtu) {
        this.mtu = mtu;
    }
}
