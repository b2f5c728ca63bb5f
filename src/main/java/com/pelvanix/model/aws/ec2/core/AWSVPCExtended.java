/*
 * Gathers what is known about one VPC: the SDK Vpc, its region, availability zones, route tables,
 * associated VMs, peering info for both sides, and the ids of its internet and VPN gateways.
 * Collections start empty; callers fill them through the live getters or replace them whole
 * through the setters.
 */
package com.pelvanix.model.aws.ec2.core;

import java.util.LinkedHashSet;
import com.amazonaws.services.ec2.model.RouteTable;
import com.amazonaws.services.ec2.model.VpcPeeringConnectionVpcInfo;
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
    /**
     * Zones and route tables use LinkedHashSet, so iteration follows insertion order and a
     * repeated add is dropped; associatedVMs is a HashSet with no order.
     */
    private Set<String> availabilityZones = new LinkedHashSet<>();
    /**
     * Both gateways are kept only as id strings, null when none has been set, so the gateway
     * objects themselves are not held here.
     */
    private String internetGateway;
    /**
     * Peering info is kept in lists, which keep order and allow duplicates. One list holds VPCs on
     * the acceptor side and the other VPCs on the requester side.
     */
    private List<VpcPeeringConnectionVpcInfo> peeredAcceptorVpcs = new ArrayList<>();
    private List<VpcPeeringConnectionVpcInfo> peeredRequesterVpcs = new ArrayList<>();
    private String region;
    private Set<RouteTable> routeTables = new LinkedHashSet<>();
    private Vpc vpc;
    private String vpnGateway;

    public Set<AWSReference> getAssociatedVMs() {
        return associatedVMs;
    }

    public void setAssociatedVMs(Set<AWSReference> associatedVMs) {
        this.associatedVMs = associatedVMs;
    }

    public Set<String> getAvailabilityZones() {
        return availabilityZones;
    }

    public void setAvailabilityZones(Set<String> availabilityZones) {
        this.availabilityZones = availabilityZones;
    }

    public String getInternetGateway() {
        return internetGateway;
    }

    public void setInternetGateway(String internetGateway) {
        this.internetGateway = internetGateway;
    }

    public List<VpcPeeringConnectionVpcInfo> getPeeredAcceptorVpcs() {
        return peeredAcceptorVpcs;
    }

    public void setPeeredAcceptorVpcs(List<VpcPeeringConnectionVpcInfo> peeredAcceptorVpcs) {
        this.peeredAcceptorVpcs = peeredAcceptorVpcs;
    }

    public List<VpcPeeringConnectionVpcInfo> getPeeredRequesterVpcs() {
        return peeredRequesterVpcs;
    }

    public void setPeeredRequesterVpcs(List<VpcPeeringConnectionVpcInfo> peeredRequesterVpcs) {
        this.peeredRequesterVpcs = peeredRequesterVpcs;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Set<RouteTable> getRouteTables() {
        return routeTables;
    }

    public void setRouteTables(Set<RouteTable> routeTables) {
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
