/*
 * Mutable bean for one link of an edge: references to the owning edge, its edge interface and an
 * ISP object, its addressing (IP address, netmask, MAC), its states and last event, and its
 * position. Every accessor reads or replaces one field with no checks or conversion, so the values
 * are exactly what the filler put in.
 */
package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.sdwan.SDWanLinkEnum;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical SD-WAN object of the config store.
 */
public class VeloCloudLink extends BaseDataEntity {

    /**
     * Public constant naming the entity type of links, usable without an instance.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudLink.config";
    private Reference edge;
    /**
     * Three identifiers are kept side by side (internalId, id, logicalId), all strings; nothing
     * here ties them together or requires any of them to be set.
     */
    private String internalId;
    private IpAddress ipAddress;
    /**
     * The ISP is held twice, as a name in isp and as a reference in ispRef; the two are set
     * separately and nothing keeps them consistent.
     */
    private String isp;
    private Reference ispRef;
    /**
     * The network mode is a typed enum value, while the network type, the network side and all
     * state fields are free strings.
     */
    private SDWanLinkEnum.NetworkMode networkMode;
    private String networkType;
    /**
     * state, backupState, serviceState, vpnState and lastEventState are independent strings; none
     * is derived from another.
     */
    private String state;
    private String backupState;
    /**
     * The creation time is a string, not a number, so ordering links by it means parsing it first.
     */
    private String created;
    private String displayName;
    /**
     * Reference to the interface that carries this link, kept separate from the edge reference
     * above.
     */
    private Reference edgeInterface;
    private String id;
    private String lastEvent;
    private String lastEventState;
    /**
     * Latitude and longitude are primitive doubles, so an unset position reads as 0.0, the same as
     * a real point at 0,0; the edge keeps its coordinates as strings instead.
     */
    private double lat;
    private String logicalId;
    private double lon;
    private String macAddress;
    /**
     * The netmask is text beside the IpAddress object rather than part of it.
     */
    private String netmask;
    private String networkSide;
    private String org;
    private String serviceState;
    private String vpnState;

    public Reference getEdge() {
        return edge;
    }

    public void setEdge(Reference edge) {
        this.edge = edge;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public Reference getIspRef() {
        return ispRef;
    }

    public void setIspRef(Reference ispRef) {
        this.ispRef = ispRef;
    }

    public SDWanLinkEnum.NetworkMode getNetworkMode() {
        return networkMode;
    }

    public void setNetworkMode(SDWanLinkEnum.NetworkMode networkMode) {
        this.networkMode = networkMode;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getBackupState() {
        return backupState;
    }

    public void setBackupState(String backupState) {
        this.backupState = backupState;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Reference getEdgeInterface() {
        return edgeInterface;
    }

    public void setEdgeInterface(Reference edgeInterface) {
        this.edgeInterface = edgeInterface;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(String lastEvent) {
        this.lastEvent = lastEvent;
    }

    public String getLastEventState() {
        return lastEventState;
    }

    public void setLastEventState(String lastEventState) {
        this.lastEventState = lastEventState;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getNetworkSide() {
        return networkSide;
    }

    public void setNetworkSide(String networkSide) {
        this.networkSide = networkSide;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getServiceState() {
        return serviceState;
    }

    public void setServiceState(String serviceState) {
        this.serviceState = serviceState;
    }

    public String getVpnState() {
        return vpnState;
    }

    public void setVpnState(String vpnState) {
        this.vpnState = vpnState;
    }
}
