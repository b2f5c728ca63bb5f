/*
 * Extends Node with what is stored for an NSXTMPNode: links to its controller node, host, file
 * systems and virtual switch ports, plus its address, cluster status, nics, status property and
 * NSXTMPService entries. The two add methods put one Reference into whichever set the getter
 * currently returns, so code holding that set sees the same contents.
 */
package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.NodeStatusProperty;
import com.pelvanix.modelnew.core.Node;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsxtmp node as the programs store it in the config store.
 */
public class NSXTMPNode extends Node {
    private Reference controllerNode;
    private Reference host;
    private IpAddress ipAddress;
    private String mgmtClusterStatus;
    /**
     * Typed Set<Object>, so any kind of element is accepted and readers must cast what they take
     * out.
     */
    private Set<Object> nics = new HashSet<>();
    private NodeStatusProperty nodeStatusProperty;
    private Set<Reference> fileSystems = new HashSet<>();
    /**
     * Holds the service entities themselves, each with its own status, rather than References to
     * them.
     */
    private Set<NSXTMPService> services = new HashSet<>();
    private Set<Reference> virtualSwitchPorts = new HashSet<>();

    public Reference getControllerNode() {
        return controllerNode;
    }

    public void setControllerNode(Reference controllerNode) {
        this.controllerNode = controllerNode;
    }

    public Reference getHost() {
        return host;
    }

    public void setHost(Reference host) {
        this.host = host;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMgmtClusterStatus() {
        return mgmtClusterStatus;
    }

    public void setMgmtClusterStatus(String mgmtClusterStatus) {
        this.mgmtClusterStatus = mgmtClusterStatus;
    }

    public Set<Object> getNics() {
        return nics;
    }

    public void setNics(Set<Object> nics) {
        this.nics = nics;
    }

    public NodeStatusProperty getNodeStatusProperty() {
        return nodeStatusProperty;
    }

    public void setNodeStatusProperty(NodeStatusProperty nodeStatusProperty) {
        this.nodeStatusProperty = nodeStatusProperty;
    }

    public Set<NSXTMPService> getServices() {
        return services;
    }

    public void setServices(Set<NSXTMPService> services) {
        this.services = services;
    }

    public Set<Reference> getVirtualSwitchPorts() {
        return virtualSwitchPorts;
    }

    public void setVirtualSwitchPorts(Set<Reference> virtualSwitchPorts) {
        this.virtualSwitchPorts = virtualSwitchPorts;
    }

    /**
     * Goes through getVirtualSwitchPorts, so after setVirtualSwitchPorts the value lands in the
     * caller's set. If that set was null, this throws NullPointerException. A Reference equal to
     * one already there is not added again.
     */
    public void addVirtualSwitchPort(Reference value) {
        getVirtualSwitchPorts().add(value);
    }

    public Set<Reference> getFileSystems() {
        return fileSystems;
    }

    public void setFileSystems(Set<Reference> fileSystems) {
        this.fileSystems = fileSystems;
    }

    /**
     * Same path as addVirtualSwitchPort, applied to the fileSystems set.
     */
    public void addFileSystem(Reference value) {
        getFileSystems().add(value);
    }
}
