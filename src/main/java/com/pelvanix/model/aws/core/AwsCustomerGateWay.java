/*
 * Holds a customer gateway's id, IP address, state and type, and AWSVpnConnection embeds it
 * directly rather than referring to it.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;

/**
 * A canonical AWS object of the config store.
 */
public class AwsCustomerGateWay extends BaseDataEntity {
    private String customerGatewayId;
    /**
     * A single IpAddress, so one address per gateway.
     */
    private IpAddress ip;
    private String state;
    /**
     * Free text with no check, and null until set.
     */
    private String type;

    public String getCustomerGatewayId() {
        return customerGatewayId;
    }

    public void setCustomerGatewayId(String customerGatewayId) {
        this.customerGatewayId = customerGatewayId;
    }

    public IpAddress getIp() {
        return ip;
    }

    public void setIp(IpAddress ip) {
        this.ip = ip;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
