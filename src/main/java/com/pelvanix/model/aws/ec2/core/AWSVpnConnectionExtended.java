/*
 * Pairs an SDK VpnConnection with a CustomerGateway; the two are set independently through their
 * own setters, and each stays null until its setter runs.
 */
package com.pelvanix.model.aws.ec2.core;

import com.amazonaws.services.ec2.model.CustomerGateway;
import com.amazonaws.services.ec2.model.VpnConnection;
import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVpnConnectionExtended extends BaseDataEntity {
    private CustomerGateway customerGateway;
    private VpnConnection vpnConnection;

    public CustomerGateway getCustomerGateway() {
        return customerGateway;
    }

    public void setCustomerGateway(CustomerGateway customerGateway) {
        this.customerGateway = customerGateway;
    }

    public VpnConnection getVpnConnection() {
        return vpnConnection;
    }

    public void setVpnConnection(VpnConnection vpnConnection) {
        this.vpnConnection = vpnConnection;
    }
}
