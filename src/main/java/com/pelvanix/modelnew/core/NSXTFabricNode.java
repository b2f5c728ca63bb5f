/*
 * Holds an NSX-T fabric node as a stored entity: its deployment and node types and FQDN as text,
 * its addresses and OS info, references to its server, transport node and vCenter, its vmknics,
 * and the interfaceIdToModelKey list. Fields are read and written directly through getters and
 * setters, with no checks.
 */
package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A canonical vendor object of the config store.
 */
public class NSXTFabricNode extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTFabricNode.config";
    /**
     * Deployment and node types are free text rather than enum values, so any value given is
     * stored as is.
     */
    private String deploymentType;
    private String fqdn;
    /**
     * A list of GenericTag entries, so it keeps order and allows repeats; it starts empty.
     */
    private List<GenericTag> interfaceIdToModelKey = new ArrayList<>();
    /**
     * A LinkedHashSet, so addresses keep the order in which they were added, while vmknics below
     * is a HashSet with no set order.
     */
    private Set<com.pelvanix.model.core.IpAddress> ipAddresses = new java.util.LinkedHashSet<>();
    private String nodeType;
    private com.pelvanix.model.core.OSInfo osInfo;
    private Reference server;
    private Reference transportNode;
    /**
     * Null until set, like the other single references and text fields; only the three collections
     * start non-null.
     */
    private Reference vcRef;
    private Set<Reference> vmknics = new HashSet<>();

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public List<GenericTag> getInterfaceIdToModelKey() {
        return interfaceIdToModelKey;
    }

    public void setInterfaceIdToModelKey(List<GenericTag> interfaceIdToModelKey) {
        this.interfaceIdToModelKey = interfaceIdToModelKey;
    }

    public Set<com.pelvanix.model.core.IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<com.pelvanix.model.core.IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public com.pelvanix.model.core.OSInfo getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(com.pelvanix.model.core.OSInfo osInfo) {
        this.osInfo = osInfo;
    }

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }

    public Reference getTransportNode() {
        return transportNode;
    }

    public void setTransportNode(Reference transportNode) {
        this.transportNode = transportNode;
    }

    public Reference getVcRef() {
        return vcRef;
    }

    public void setVcRef(Reference vcRef) {
        this.vcRef = vcRef;
    }

    public Set<Reference> getVmknics() {
        return vmknics;
    }

    public void setVmknics(Set<Reference> vmknics) {
        this.vmknics = vmknics;
    }
}
