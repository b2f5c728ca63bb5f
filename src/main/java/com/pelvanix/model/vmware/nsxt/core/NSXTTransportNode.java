/*
 * Records one transport node of the stored model: links to its edge cluster, fabric node, server,
 * host switches, rteps, service routers, zones and file systems, plus its installation and
 * maintenance modes and its status. The nested FieldsEnum maps a diff path back to a property and
 * names only serviceRouters. Getters return the fields themselves, so a caller that adds to a
 * returned set changes this object.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.NodeStatusProperty;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsxt transport node as the programs store it in the config store.
 */
public class NSXTTransportNode extends BaseDataEntity {
    private Reference edgeCluster;
    private Reference fabricNode;
    /**
     * The reference sets start empty, so callers can add to them without a null check unless a
     * setter has replaced one with null.
     */
    private Set<Reference> fileSystems = new HashSet<>();
    private Set<Reference> hostSwitches = new HashSet<>();
    private String installationMode;
    private String maintenanceMode;
    /**
     * Status is held in two independent fields: this NSXTTransportNodeStatus with counts per
     * connection kind, and nodeStatusProperty below. Each is set on its own, and nothing here
     * keeps them in step.
     */
    private NSXTTransportNodeStatus nodeStatus;
    private Set<Reference> rteps = new HashSet<>();
    /**
     * NSXTServiceRouter holds a transportNodes set in the other direction. Each side is filled
     * separately, so adding a router here does not add this node there.
     */
    private Set<Reference> serviceRouters = new HashSet<>();
    private Reference server;
    /**
     * Declared as HashSet rather than Set, and unlike the other collections it has no initial
     * value, so it is null until set and a reader must check before iterating.
     */
    private HashSet<Integer> subTypes;
    private NodeStatusProperty nodeStatusProperty;
    private Set<Reference> transportZones = new HashSet<>();

    public Reference getEdgeCluster() {
        return edgeCluster;
    }

    public void setEdgeCluster(Reference edgeCluster) {
        this.edgeCluster = edgeCluster;
    }

    public Reference getFabricNode() {
        return fabricNode;
    }

    public void setFabricNode(Reference fabricNode) {
        this.fabricNode = fabricNode;
    }

    public Set<Reference> getFileSystems() {
        return fileSystems;
    }

    public void setFileSystems(Set<Reference> fileSystems) {
        this.fileSystems = fileSystems;
    }

    public Set<Reference> getHostSwitches() {
        return hostSwitches;
    }

    public void setHostSwitches(Set<Reference> hostSwitches) {
        this.hostSwitches = hostSwitches;
    }

    public String getInstallationMode() {
        return installationMode;
    }

    public void setInstallationMode(String installationMode) {
        this.installationMode = installationMode;
    }

    public String getMaintenanceMode() {
        return maintenanceMode;
    }

    public void setMaintenanceMode(String maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    public NSXTTransportNodeStatus getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(NSXTTransportNodeStatus nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public Set<Reference> getRteps() {
        return rteps;
    }

    public void setRteps(Set<Reference> rteps) {
        this.rteps = rteps;
    }

    public Set<Reference> getServiceRouters() {
        return serviceRouters;
    }

    public void setServiceRouters(Set<Reference> serviceRouters) {
        this.serviceRouters = serviceRouters;
    }

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }

    public HashSet<Integer> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(HashSet<Integer> subTypes) {
        this.subTypes = subTypes;
    }

    public Set<Reference> getTransportZones() {
        return transportZones;
    }

    public void setTransportZones(Set<Reference> transportZones) {
        this.transportZones = transportZones;
    }

    /**
     * The properties of this class by the path a diff of two stored versions names them with.
     */
    public static enum FieldsEnum {
        /**
         * The string matches the field name serviceRouters, so a diff entry naming that path maps
         * back to this constant through getFieldName.
         */
        SERVICEROUTERS("serviceRouters");

        private final String fieldName;

        FieldsEnum(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    public NodeStatusProperty getNodeStatusProperty() {
        return nodeStatusProperty;
    }

    public void setNodeStatusProperty(NodeStatusProperty nodeStatusProperty) {
        this.nodeStatusProperty = nodeStatusProperty;
    }
}
