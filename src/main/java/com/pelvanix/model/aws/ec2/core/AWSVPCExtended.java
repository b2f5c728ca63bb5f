package com.pelvanix.model.aws.ec2.core;

import com.amazonaws.services.ec2.model.Vpc;
import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVPCExtended extends BaseDataEntity {
    private Set<AWSReference> associatedVMs = new HashSet<>();
    private String availabilityZones;
    private String internetGateway;
    private List<Object> peeredAcceptorVpcs = new ArrayList<>();
    private List<Object> peeredRequesterVpcs = new ArrayList<>();
    private String region;
    private String routeTables;
    private Vpc vpc;
    private String vpnGateway;

    public Set<AWSReference> getAssociatedVMs() {
        return associatedVMs;
    }

    public void setAssociatedVMs(Set<AWSReference> associatedVMs) {
        this.associatedVMs = associatedVMs;
    }

    public String getAvailabilityZones() {
        return availabilityZones;
    }

    public void setAvailabilityZones(String availabilityZones) {
        this.availabilityZones = availabilityZones;
    }

    public String getInternetGateway() {
        return internetGateway;
    }

    public void setInternetGateway(String internetGateway) {
        this.internetGateway = internetGateway;
    }

    public List<Object> getPeeredAcceptorVpcs() {
        return peeredAcceptorVpcs;
    }

    public void setPeeredAcceptorVpcs(List<Object> peeredAcceptorVpcs) {
        this.peeredAcceptorVpcs = peeredAcceptorVpcs;
    }

    public List<Object> getPeeredRequesterVpcs() {
        return peeredRequesterVpcs;
    }

    public void setPeeredRequesterVpcs(List<Object> peeredRequesterVpcs) {
        this.peeredRequesterVpcs = peeredRequesterVpcs;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRouteTables() {
        return routeTables;
    }

    public void setRouteTables(String routeTables) {
        this.routeTables = routeTables;
    }

    public Vpc getVpc() {
        return vpc;
    }

    public void setVpc(Vpc vpc) {
        this.vpc = vpc;
    }

    public String getVpnGateway() {
        return vpnGateway;
    }

    public void setVpnGateway(String vpnGateway) {
        this.vpnGateway = vpnGateway;
    }
}
