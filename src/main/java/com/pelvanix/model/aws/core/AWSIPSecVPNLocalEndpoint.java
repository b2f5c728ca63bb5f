package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;

/**
 * A canonical AWS object of the config store.
 */
public class AWSIPSecVPNLocalEndpoint extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSIPSecVPNLocalEndpoint.config";
    private IpAddress networkAddress;
    private String localId;

    public IpAddress getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(IpAddress networkAddress) {
        this.networkAddress = networkAddress;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }
}
