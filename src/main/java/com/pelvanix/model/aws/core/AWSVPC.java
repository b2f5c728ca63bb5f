/*
 * Holds one AWS VPC as a config-store entity: its CIDR block, region and state, and references to
 * its host, flow context, VRF, internet gateway and VPN gateway. It also keeps sets of
 * availability zones and of peered VPCs by role, plus a default-VPC flag. Getters return the live
 * sets, and setters replace fields without checks.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSVPC extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSVPC.config";
    /**
     * Each of the three sets starts as an empty HashSet, so a new VPC returns an empty set, not
     * null, from these getters until a setter passes null.
     */
    private Set<Reference> availabilityZones = new HashSet<>();
    /**
     * A single IpAddress, so this model keeps one CIDR block per VPC.
     */
    private IpAddress cidrBlock;
    private Reference flowContext;
    private Reference host;
    private Reference internetGateway;
    /**
     * Acceptor and requester peers are kept in separate sets, so code that wants every peer of a
     * VPC has to combine both.
     */
    private Set<Reference> peeredAcceptorVpcs = new HashSet<>();
    private Set<Reference> peeredRequesterVpcs = new HashSet<>();
    /**
     * Region and state are free-text strings with no check.
     */
    private String region;
    private String state;
    private Reference vpnGateway;
    private Reference vrf;
    /**
     * False by default, and only setDefaultVpc(true) changes it.
     */
    private boolean defaultVpc;

    public Set<Reference> getAvailabilityZones() {
        return availabilityZones;
    }

    public void setAvailabilityZones(Set<Reference> availabilityZones) {
        this.availabilityZones = availabilityZones;
    }

    public IpAddress getCidrBlock() {
        return cidrBlock;
    }

    public void setCidrBlock(IpAddress cidrBlock) {
        this.cidrBlock = cidrBlock;
    }

    public Reference getFlowContext() {
        return flowContext;
    }

    public void setFlowContext(Reference flowContext) {
        this.flowContext = flowContext;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public Reference getInternetGateway() {
        return internetGateway;
    }

    public void setInternetGateway(Reference internetGateway) {
        this.internetGateway = internetGateway;
    }

    public Set<Reference> getPeeredAcceptorVpcs() {
        return peeredAcceptorVpcs;
    }

    public void setPeeredAcceptorVpcs(Set<Reference> peeredAcceptorVpcs) {
        this.peeredAcceptorVpcs = peeredAcceptorVpcs;
    }

    public Set<Reference> getPeeredRequesterVpcs() {
        return peeredRequesterVpcs;
    }

    public void setPeeredRequesterVpcs(Set<Reference> peeredRequesterVpcs) {
        this.peeredRequesterVpcs = peeredRequesterVpcs;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Reference getVpnGateway() {
        return vpnGateway;
    }

    public void setVpnGateway(Reference vpnGateway) {
        this.vpnGateway = vpnGateway;
    }

    public Reference getVrf() {
        return vrf;
    }

    public void setVrf(Reference vrf) {
        this.vrf = vrf;
    }

    public boolean isDefaultVpc() {
        return defaultVpc;
    }

    public void setDefaultVpc(boolean defaultVpc) {
        this.defaultVpc = defaultVpc;
    }
}
