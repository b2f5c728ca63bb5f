/*
 * Extends BaseManager with an IP address string and a Reference, vcManager, to a linked entity;
 * only the Reference is stored, so whether it resolves is left to whoever reads it.
 */
package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;

/**
 * A canonical physical switch object of the config store.
 */
public class N1KSwitchManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.N1KSwitchManager.config";
    private String ipAddress;
    private Reference vcManager;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getVcManager() {
        return vcManager;
    }

    public void setVcManager(Reference vcManager) {
        this.vcManager = vcManager;
    }
}
