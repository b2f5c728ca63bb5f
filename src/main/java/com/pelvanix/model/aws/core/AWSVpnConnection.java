/*
 * Holds one VPN connection: sets of IPSec tunnel and session references, a state string, a
 * reference to its VPN gateway, and its customer gateway held as a whole object.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVpnConnection extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSVpnConnection.config";
    /**
     * Both reference sets start empty as HashSets, with no iteration order.
     */
    private Set<Reference> awsIPSecVPNTunnels = new HashSet<>();
    private Set<Reference> awsIPSecVPNsessions = new HashSet<>();
    /**
     * An embedded AwsCustomerGateWay rather than a Reference, so the gateway's id, IP, state and
     * type live inside this entity. The getter returns that object itself, so edits through it
     * change this connection.
     */
    private AwsCustomerGateWay customerGateWay;
    private String state;
    private Reference vpnGateWay;

    public Set<Reference> getAwsIPSecVPNTunnels() {
        return awsIPSecVPNTunnels;
    }

    public void setAwsIPSecVPNTunnels(Set<Reference> awsIPSecVPNTunnels) {
        this.awsIPSecVPNTunnels = awsIPSecVPNTunnels;
    }

    public Set<Reference> getAwsIPSecVPNsessions() {
        return awsIPSecVPNsessions;
    }

    public void setAwsIPSecVPNsessions(Set<Reference> awsIPSecVPNsessions) {
        this.awsIPSecVPNsessions = awsIPSecVPNsessions;
    }

    public AwsCustomerGateWay getCustomerGateWay() {
        return customerGateWay;
    }

    public void setCustomerGateWay(AwsCustomerGateWay customerGateWay) {
        this.customerGateWay = customerGateWay;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Reference getVpnGateWay() {
        return vpnGateWay;
    }

    public void setVpnGateWay(Reference vpnGateWay) {
        this.vpnGateWay = vpnGateWay;
    }
}
