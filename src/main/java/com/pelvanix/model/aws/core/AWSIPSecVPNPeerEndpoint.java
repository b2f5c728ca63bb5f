package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;

/**
 * A canonical AWS object of the config store.
 */
public class AWSIPSecVPNPeerEndpoint extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSIPSecVPNPeerEndpoint.config";
    private IpAddress networkAddress;
    private String peerId;

    public IpAddress getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(IpAddress networkAddress) {
        this.networkAddress = networkAddress;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }
}
