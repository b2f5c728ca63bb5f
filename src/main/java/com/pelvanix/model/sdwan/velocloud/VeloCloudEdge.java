/*
 * Mutable bean for one edge, built on SDWANEdge: state, model and location fields kept as strings,
 * single references to its profile and four gateways, and sets of references to its links, WAN
 * entries, router interfaces, logical routers and layer-2 networks, plus the hub configurations it
 * belongs to. Each accessor reads or replaces exactly one field, with no validation and no derived
 * values, so whatever fills the object decides what each field holds.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.sdwan.SDWANEdge;

import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical SD-WAN object of the config store.
 */
public class VeloCloudEdge extends SDWANEdge {

    /**
     * Public constant naming the entity type of edges, so callers can use it without an instance.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudEdge.config";
    private String edgeState;
    /**
     * The enterprise is a plain id string here, while the profile and gateways are Reference
     * values.
     */
    private String enterpriseId;
    /**
     * Every collection field starts as an empty HashSet, so a new edge returns an empty set rather
     * than null until a setter replaces it; HashSet keeps no insertion order.
     */
    private Set<VPNHubConfiguration> hubConfigurations = new HashSet<>();
    /**
     * The id is a String here, while destination services and application categories use an int
     * id.
     */
    private String id;
    /**
     * Latitude and longitude are text; nothing in this class parses or range-checks them, unlike
     * the double lat and lon of a link.
     */
    private String latitude;
    private Set<Reference> layer2Networks = new HashSet<>();
    private Set<Reference> links = new HashSet<>();
    private String logicalId;
    private Set<Reference> logicalRouters = new HashSet<>();
    private String longitude;
    /**
     * The four gateway references (primary, secondary, super, super-alt) are independent, and each
     * stays null until set.
     */
    private Reference primaryGateway;
    private Reference profile;
    private Set<Reference> routerInterfaces = new HashSet<>();
    private Reference secondaryGateway;
    private Reference superAltGateway;
    private Reference superGateway;
    private String vendor;
    private Set<Reference> wan = new HashSet<>();
    private String activationState;
    /**
     * Build number, device family, model number and software version are all free text with no
     * format enforced here.
     */
    private String buildNumber;
    private String deviceFamily;
    private String gatewaySelectionMode;
    private String modelNumber;
    private String postalCode;
    private String softwareVersion;

    public String getEdgeState() {
        return edgeState;
    }

    public void setEdgeState(String edgeState) {
        this.edgeState = edgeState;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    /**
     * Returns the live set, so callers can add hub configurations in place without calling the
     * setter.
     */
    public Set<VPNHubConfiguration> getHubConfigurations() {
        return hubConfigurations;
    }

    /**
     * Stores the given set itself, not a copy, so later changes by the caller show through this
     * edge; passing null replaces the empty default with null. The other set setters below behave
     * the same way.
     */
    public void setHubConfigurations(Set<VPNHubConfiguration> hubConfigurations) {
        this.hubConfigurations = hubConfigurations;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public Set<Reference> getLayer2Networks() {
        return layer2Networks;
    }

    public void setLayer2Networks(Set<Reference> layer2Networks) {
        this.layer2Networks = layer2Networks;
    }

    public Set<Reference> getLinks() {
        return links;
    }

    public void setLinks(Set<Reference> links) {
        this.links = links;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }

    public Set<Reference> getLogicalRouters() {
        return logicalRouters;
    }

    public void setLogicalRouters(Set<Reference> logicalRouters) {
        this.logicalRouters = logicalRouters;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public Reference getPrimaryGateway() {
        return primaryGateway;
    }

    public void setPrimaryGateway(Reference primaryGateway) {
        this.primaryGateway = primaryGateway;
    }

    public Reference getProfile() {
        return profile;
    }

    public void setProfile(Reference profile) {
        this.profile = profile;
    }

    public Set<Reference> getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(Set<Reference> routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public Reference getSecondaryGateway() {
        return secondaryGateway;
    }

    public void setSecondaryGateway(Reference secondaryGateway) {
        this.secondaryGateway = secondaryGateway;
    }

    public Reference getSuperAltGateway() {
        return superAltGateway;
    }

    public void setSuperAltGateway(Reference superAltGateway) {
        this.superAltGateway = superAltGateway;
    }

    public Reference getSuperGateway() {
        return superGateway;
    }

    public void setSuperGateway(Reference superGateway) {
        this.superGateway = superGateway;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Set<Reference> getWan() {
        return wan;
    }

    public void setWan(Set<Reference> wan) {
        this.wan = wan;
    }

    public String getActivationState() {
        return activationState;
    }

    public void setActivationState(String activationState) {
        this.activationState = activationState;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getDeviceFamily() {
        return deviceFamily;
    }

    public void setDeviceFamily(String deviceFamily) {
        this.deviceFamily = deviceFamily;
    }

    public String getGatewaySelectionMode() {
        return gatewaySelectionMode;
    }

    public void setGatewaySelectionMode(String gatewaySelectionMode) {
        this.gatewaySelectionMode = gatewaySelectionMode;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }
}
