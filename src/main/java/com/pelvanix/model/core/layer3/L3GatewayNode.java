package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Entity: L3 gateway node.
 */
public class L3GatewayNode extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.layer3.L3GatewayNode.config";

    private boolean ipsecVpnEnabled;
    private ModelKey key;
    private ObjectType subType;
    private Reference vpnService;

    public boolean isIpsecVpnEnabled() {
        return ipsecVpnEnabled;
    }

    public void setIpsecVpnEnabled(boolean ipsecVpnEnabled) {
        this.ipsecVpnEnabled = ipsecVpnEnabled;
    }

    public ModelKey getKey() {
        return key;
    }

    public void setKey(ModelKey key) {
        this.key = key;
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
