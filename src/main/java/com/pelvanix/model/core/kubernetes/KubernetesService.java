/*
 * Holds the configuration of one Kubernetes service as a data entity: its type string, ports,
 * cluster and load-balancer addresses, external addresses, namespace reference and selector tags.
 * The collection fields start empty rather than null, and each getter returns the live collection,
 * so callers fill them in place.
 */
package com.pelvanix.model.core.kubernetes;

import java.util.ArrayList;
import java.util.List;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: kubernetes service.
 */
public class KubernetesService extends K8SDataEntity {
    /**
     * Entity type key: the class's fully qualified name followed by ".config".
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.KubernetesService.config";
    private String type;
    /**
     * ServicePort does not override equals or hashCode, so this set drops only the same object
     * added twice; two separate ports both set to 80 are both kept, in insertion order.
     */
    private Set<ServicePort> ports = new LinkedHashSet<>();
    private IpAddress loadbalancerIp;
    private IpAddress clusterIp;

    private Set<IpAddress> externalIPs = new LinkedHashSet<>();
    private Reference namespace;
    private List<GenericTag> selectors = new ArrayList<>();

    public Set<IpAddress> getExternalIPs() {
        return externalIPs;
    }

    /**
     * Stores the given set itself, not a copy, so later changes by the caller show through
     * getExternalIPs; passing null makes that getter return null.
     */
    public void setExternalIPs(Set<IpAddress> externalIPs) {
        this.externalIPs = externalIPs;
    }

    public Reference getNamespace() {
        return namespace;
    }

    public void setNamespace(Reference namespace) {
        this.namespace = namespace;
    }

    public List<GenericTag> getSelectors() {
        return selectors;
    }

    public void setSelectors(List<GenericTag> selectors) {
        this.selectors = selectors;
    }

    public IpAddress getClusterIp() {
        return clusterIp;
    }

    public void setClusterIp(IpAddress clusterIp) {
        this.clusterIp = clusterIp;
    }

    public IpAddress getLoadbalancerIp() {
        return loadbalancerIp;
    }

    public void setLoadbalancerIp(IpAddress loadbalancerIp) {
        this.loadbalancerIp = loadbalancerIp;
    }

    public Set<ServicePort> getPorts() {
        return ports;
    }

    public void setPorts(Set<ServicePort> ports) {
        this.ports = ports;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
