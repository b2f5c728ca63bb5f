package com.pelvanix.model.aws.core;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVpnGateway extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSVpnGateway.config";
    private Reference awsIPSecVPNService;
    private String state;
    private Set<Reference> vpcs = new LinkedHashSet<>();
    private List<Reference> vpnConnections = new ArrayList<>();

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

    public List<Reference> getVpnConnections() {
        return vpnConnections;
    }

    public void setVpnConnections(List<Reference> vpnConnections) {
        this.vpnConnections = vpnConnections;
    }
}
