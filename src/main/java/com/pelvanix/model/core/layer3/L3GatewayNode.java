package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Entity: L3 gateway node.
 */
public class L3GatewayNode extends L3Node {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.layer3.L3GatewayNode.config";

    private boolean ipsecVpnEnabled;
    private String name;
    private ObjectType subType;
    private Reference vpnService;

    public boolean isIpsecVpnEnabled() {
        return ipsecVpnEnabled;
    }

    public void setIpsecVpnEnabled(boolean ipsecVpnEnabled) {
        this.ipsecVpnEnabled = ipsecVpnEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ObjectType getSubType() {
        return subType;
    }

    public void setSubType(ObjectType subType) {
        this.subType = subType;
    }

    public Reference getVpnService() {
        return vpnService;
    }

    public void setVpnService(Reference vpnService) {
        this.vpnService = vpnService;
    }
}
