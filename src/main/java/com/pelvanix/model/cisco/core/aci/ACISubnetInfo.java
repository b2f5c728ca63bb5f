/*
 * One subnet embedded in an ACILayer2Bridge: an address string and a scope string, both stored
 * verbatim with no parsing or validation of the address or prefix.
 */
package com.pelvanix.model.cisco.core.aci;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical Cisco ACI object of the config store.
 */
public class ACISubnetInfo extends BaseDataEntity {
    private String ip;
    private String scope;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
