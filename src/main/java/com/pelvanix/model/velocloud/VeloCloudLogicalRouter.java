/*
 * Holds one SD-WAN logical router's settings as a plain bean: flags for VPN modes and NAT, single
 * references such as its router device, segment and parent VRF, and collections of references to
 * child VRFs, hub edges and router interfaces. Nothing is computed or checked here; each getter
 * returns its field and each setter replaces it. EntityUtils.getReferenceProperty can read the
 * reference properties by name, giving one element for a single Reference and the Reference
 * elements of a collection.
 */
package com.pelvanix.model.velocloud;

import com.pelvanix.model.core.sdwan.SDWANLogicalRouter;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical SD-WAN object of the config store.
 */
public class VeloCloudLogicalRouter extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudLogicalRouter.config";
    /**
     * Every boolean flag starts false and segmentId starts 0, so an object never set reads as all
     * modes off and segment id 0.
     */
    private boolean andResetCloudVPN;
    private boolean b2BVPN;
    /**
     * A List, unlike the sets here, so it keeps repeated references and their order.
     */
    private List<Reference> b2BviaHubEdges = new ArrayList<>();
    /**
     * Null until set; there is no default type.
     */
    private SDWANLogicalRouter.B2BViaType b2bVPNViaType;
    private boolean branch2HubVPN;
    /**
     * A LinkedHashSet keeps references in insertion order and holds an equal reference once;
     * hubEdges and viaHubEdges work the same way.
     */
    private Set<Reference> childVrfs = new LinkedHashSet<>();
    private boolean cloudVPN;
    private boolean dynamicB2BVPN;
    /**
     * Single references start null, and EntityUtils.getReferenceProperty returns no references for
     * a null one.
     */
    private Reference ipsecVPNService;
    private boolean isolateProfile;
    private Reference natDomain;
    private boolean natEnabled;
    private Reference parentVrf;
    private Reference routerDevice;
    /**
     * A HashSet, so router interfaces come back in no set order, unlike the other sets.
     */
    private Set<Reference> routerInterfaces = new HashSet<>();
    private Reference segment;
    private int segmentId;
    private Set<Reference> hubEdges = new LinkedHashSet<>();
    private Reference layer3Domain;
    private Set<Reference> viaHubEdges = new LinkedHashSet<>();

    public boolean isAndResetCloudVPN() {
        return andResetCloudVPN;
    }

    public void setAndResetCloudVPN(boolean andResetCloudVPN) {
        this.andResetCloudVPN = andResetCloudVPN;
    }

    public boolean isB2BVPN() {
        return b2BVPN;
    }

    public void setB2BVPN(boolean b2BVPN) {
        this.b2BVPN = b2BVPN;
    }

    /**
     * Returns the live collection, not a copy, so adding to it changes this object; each
     * collection getter here does the same.
     */
    public List<Reference> getB2BviaHubEdges() {
        return b2BviaHubEdges;
    }

    /**
     * Stores the given list as it is; passing null makes the getter return null rather than an
     * empty list.
     */
    public void setB2BviaHubEdges(List<Reference> b2BviaHubEdges) {
        this.b2BviaHubEdges = b2BviaHubEdges;
    }

    public SDWANLogicalRouter.B2BViaType getB2bVPNViaType() {
        return b2bVPNViaType;
    }

    public void setB2bVPNViaType(SDWANLogicalRouter.B2BViaType b2bVPNViaType) {
        this.b2bVPNViaType = b2bVPNViaType;
    }

    public boolean isBranch2HubVPN() {
        return branch2HubVPN;
    }

    public void setBranch2HubVPN(boolean branch2HubVPN) {
        this.branch2HubVPN = branch2HubVPN;
    }

    public Set<Reference> getChildVrfs() {
        return childVrfs;
    }

    public void setChildVrfs(Set<Reference> childVrfs) {
        this.childVrfs = childVrfs;
    }

    public boolean isCloudVPN() {
        return cloudVPN;
    }

    public void setCloudVPN(boolean cloudVPN) {
        this.cloudVPN = cloudVPN;
    }

    public boolean isDynamicB2BVPN() {
        return dynamicB2BVPN;
    }

    public void setDynamicB2BVPN(boolean dynamicB2BVPN) {
        this.dynamicB2BVPN = dynamicB2BVPN;
    }

    public Reference getIpsecVPNService() {
        return ipsecVPNService;
    }

    public void setIpsecVPNService(Reference ipsecVPNService) {
        this.ipsecVPNService = ipsecVPNService;
    }

    public boolean isIsolateProfile() {
        return isolateProfile;
    }

    public void setIsolateProfile(boolean isolateProfile) {
        this.isolateProfile = isolateProfile;
    }

    public Reference getNatDomain() {
        return natDomain;
    }

    public void setNatDomain(Reference natDomain) {
        this.natDomain = natDomain;
    }

    public boolean isNatEnabled() {
        return natEnabled;
    }

    public void setNatEnabled(boolean natEnabled) {
        this.natEnabled = natEnabled;
    }

    public Reference getParentVrf() {
        return parentVrf;
    }

    public void setParentVrf(Reference parentVrf) {
        this.parentVrf = parentVrf;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }

    public Set<Reference> getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(Set<Reference> routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public Reference getSegment() {
        return segment;
    }

    public void setSegment(Reference segment) {
        this.segment = segment;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }

    public Set<Reference> getHubEdges() {
        return hubEdges;
    }

    public void setHubEdges(Set<Reference> hubEdges) {
        this.hubEdges = hubEdges;
    }

    public Reference getLayer3Domain() {
        return layer3Domain;
    }

    public void setLayer3Domain(Reference layer3Domain) {
        this.layer3Domain = layer3Domain;
    }

    public Set<Reference> getViaHubEdges() {
        return viaHubEdges;
    }

    public void setViaHubEdges(Set<Reference> viaHubEdges) {
        this.viaHubEdges = viaHubEdges;
    }
}
