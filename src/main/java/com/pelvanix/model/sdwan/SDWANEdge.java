package com.pelvanix.model.sdwan;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical SD-WAN edge of the config store, of any SD-WAN vendor: the enterprise it belongs to.
 */
public abstract class SDWANEdge extends BaseDataEntity {
    private Reference enterprise;

    public Reference getEnterprise() {
        return enterprise;
    }

    public void setEnterprise(Reference enterprise) {
        this.enterprise = enterprise;
    }
}
