package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A layer-3 switch or router.
 */
public class CiscoL3SwitchDevice extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoL3SwitchDevice.config";

    private String hostname;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
