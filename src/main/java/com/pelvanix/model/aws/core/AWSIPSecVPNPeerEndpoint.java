package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;

public class AWSIPSecVPNPeerEndpoint extends BaseDataEntity {
    private IpAddress networkAddress;

    public IpAddress getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(IpAddress networkAddress) {
        this.networkAddress = networkAddress;
    }
}
