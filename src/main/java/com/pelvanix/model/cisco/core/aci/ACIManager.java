/*
 * BaseManager for ACI that stores one Reference, aciFabric, as given; it is null until set.
 */
package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;

/**
 * A canonical Cisco ACI object of the config store.
 */
public class ACIManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.ACIManager.config";
    private Reference aciFabric;

    public Reference getAciFabric() {
        return aciFabric;
    }

    public void setAciFabric(Reference aciFabric) {
        this.aciFabric = aciFabric;
    }
}
