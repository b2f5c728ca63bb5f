/*
 * Extends K8SDataEntity with a pod's ready status and IP address, plus references to its
 * namespace, node, logical port, cif, containers, lbServiceNodes and services. Single references
 * start null. The three sets start empty, keep insertion order and are returned live.
 */
package com.pelvanix.model.core.kubernetes;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: kubernetes pod.
 */
public class KubernetesPod extends K8SDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.KubernetesPod.config";
    /**
     * A free-form string, not tied to the Condition type used by nodes.
     */
    private String readyStatus;

    private Reference cif;
    /**
     * Container references, ordered and free of repeats.
     */
    private Set<Reference> containers = new LinkedHashSet<>();
    private IpAddress ipAddress;
    private Set<Reference> lbServiceNodes = new java.util.LinkedHashSet<>();
    private Reference logicalPort;
    private Reference namespace;
    /**
     * A single reference. Nothing here ties it to the cluster reference inherited from
     * K8SDataEntity.
     */
    private Reference nodeRef;
    private Set<Reference> services = new LinkedHashSet<>();

    public Reference getCif() {
        return cif;
    }

    public void setCif(Reference cif) {
        this.cif = cif;
    }

    public Set<Reference> getContainers() {
        return containers;
    }

    public void setContainers(Set<Reference> containers) {
        this.containers = containers;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Set<Reference> getLbServiceNodes() {
        return lbServiceNodes;
    }

    public void setLbServiceNodes(Set<Reference> lbServiceNodes) {
        this.lbServiceNodes = lbServiceNodes;
    }

    public Reference getLogicalPort() {
        return logicalPort;
    }

    public void setLogicalPort(Reference logicalPort) {
        this.logicalPort = logicalPort;
    }

    public Reference getNamespace() {
        return namespace;
    }

    public void setNamespace(Reference namespace) {
        this.namespace = namespace;
    }

    public Reference getNodeRef() {
        return nodeRef;
    }

    public void setNodeRef(Reference nodeRef) {
        this.nodeRef = nodeRef;
    }

    public Set<Reference> getServices() {
        return services;
    }

    /**
     * Swaps in the caller's set by reference, so a later addService writes into that set.
     */
    public void setServices(Set<Reference> services) {
        this.services = services;
    }

    /**
     * Adds through getServices, so the set ignores a repeat Reference. After setServices(null),
     * this throws NullPointerException.
     */
    public void addService(Reference value) {
        getServices().add(value);
    }

    public String getReadyStatus() {
        return readyStatus;
    }

    public void setReadyStatus(String readyStatus) {
        this.readyStatus = readyStatus;
    }
}
