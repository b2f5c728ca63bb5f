/*
 * Holds one VPN gateway: a reference to an IPSec VPN service, a state string, and ordered sets of
 * the VPCs and VPN connections it serves.
 */
package com.pelvanix.model.aws.core;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVpnGateway extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSVpnGateway.config";
    private Reference awsIPSecVPNService;
    private String state;
    /**
     * Both sets are LinkedHashSets, so they iterate in insertion order and hold each reference
     * once. The getters hand out the live sets.
     */
    private Set<Reference> vpcs = new LinkedHashSet<>();
    private Set<Reference> vpnConnections = new LinkedHashSet<>();

    public Reference getAwsIPSecVPNService() {
        return awsIPSecVPNService;
    }

    public void setAwsIPSecVPNService(Reference awsIPSecVPNService) {
        this.awsIPSecVPNService = awsIPSecVPNService;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Set<Reference> getVpcs() {
        return vpcs;
    }

    public void setVpcs(Set<Reference> vpcs) {
        this.vpcs = vpcs;
    }

    public Set<Reference> getVpnConnections() {
        return vpnConnections;
    }

    public void setVpnConnections(Set<Reference> vpnConnections) {
        this.vpnConnections = vpnConnections;
    }
}
