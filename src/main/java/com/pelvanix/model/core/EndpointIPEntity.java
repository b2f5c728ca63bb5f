/*
 * Describes one IP address as a stored entity, linking it to a domain, FQDNs, Kubernetes objects,
 * numbered interfaces and a subnet, and recording group memberships per manager. Collections start
 * empty and their getters return the live instances, so the add and remove helpers and
 * setIpSets/setSecurityGroups change the entity in place. getPayload and setPayload convert the
 * whole entity to and from the config store's stored JSON through ConfigStoreUtils. Both are
 * marked @JsonIgnore, so Jackson does not treat the payload as a property of its own.
 */
package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entity: endpoint IP entity.
 */
public class EndpointIPEntity extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.EndpointIPEntity.config";

    private Reference domainRef;
    private Set<FQDN> fqdns = new LinkedHashSet<>();
    private IpAddress ipAddress;
    /**
     * Keyed by the manager's model key; each value bundles the IP sets and security groups that
     * manager reports, and setIpSets/setSecurityGroups create it on first use.
     */
    private Map<ModelKey, IpMembership> ipMemberships = new HashMap<>();
    private Reference k8Cluster;
    private Reference k8Namespace;
    private Reference k8Node;
    private Reference k8Service;
    /**
     * Insertion-ordered, so adding a reference already present leaves the set unchanged and makes
     * addNumberedNetworkInterface return false.
     */
    private Set<Reference> numberedNetworkInterfaces = new LinkedHashSet<>();
    private Reference userDefinedSubnet;

    public Reference getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(Reference domainRef) {
        this.domainRef = domainRef;
    }

    public Set<FQDN> getFqdns() {
        return fqdns;
    }

    public void setFqdns(Set<FQDN> fqdns) {
        this.fqdns = fqdns;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Map<ModelKey, IpMembership> getIpMemberships() {
        return ipMemberships;
    }

    public void setIpMemberships(Map<ModelKey, IpMembership> ipMemberships) {
        this.ipMemberships = ipMemberships;
    }

    public Reference getK8Cluster() {
        return k8Cluster;
    }

    public void setK8Cluster(Reference k8Cluster) {
        this.k8Cluster = k8Cluster;
    }

    public Reference getK8Namespace() {
        return k8Namespace;
    }

    public void setK8Namespace(Reference k8Namespace) {
        this.k8Namespace = k8Namespace;
    }

    public Reference getK8Node() {
        return k8Node;
    }

    public void setK8Node(Reference k8Node) {
        this.k8Node = k8Node;
    }

    public Reference getK8Service() {
        return k8Service;
    }

    public void setK8Service(Reference k8Service) {
        this.k8Service = k8Service;
    }

    public Set<Reference> getNumberedNetworkInterfaces() {
        return numberedNetworkInterfaces;
    }

    public void setNumberedNetworkInterfaces(Set<Reference> numberedNetworkInterfaces) {
        this.numberedNetworkInterfaces = numberedNetworkInterfaces;
    }

    /**
     * @return the entity as it travels in an endpoint IP SDM: its properties, as the config store
     *         keeps them
     */
    @JsonIgnore
    public String getPayload() {
        // Builds the string from this entity's current fields each time it is called; nothing is
        // cached.
        return ConfigStoreUtils.toStoredJson(this);
    }

    /**
     * Takes the properties of an entity from an endpoint IP SDM's payload (see getPayload).
     */
    @JsonIgnore
    public void setPayload(String payload) {
        // Fills this existing instance from the payload rather than returning a new entity.
        ConfigStoreUtils.mergeStoredJson(payload, this);
    }

    public Reference getUserDefinedSubnet() {
        return userDefinedSubnet;
    }

    public void setUserDefinedSubnet(Reference userDefinedSubnet) {
        this.userDefinedSubnet = userDefinedSubnet;
    }

    public boolean addNumberedNetworkInterface(Reference value) {
        // Passes on the set's add result: false when the reference was already present, so no
        // duplicate entry is made.
        return getNumberedNetworkInterfaces().add(value);
    }

    /**
     * @return true if the value was there
     */
    public boolean removeNumberedNetworkInterface(Reference value) {
        // Works on the live set from the getter, so the removal also applies to a set installed
        // earlier with setNumberedNetworkInterfaces.
        return getNumberedNetworkInterfaces().remove(value);
    }

    /**
     * Sets the IP sets the address belongs to as one manager sees them.
     */
    public void setIpSets(ModelKey manager, Set<Reference> ipSets) {
        // computeIfAbsent creates an empty membership the first time a manager is seen; after that
        // only the IP sets are replaced and that manager's security groups stay as they were.
        // Example: setIpSets(m, A) then setSecurityGroups(m, B) leaves one entry for m holding
        // both A and B.
        ipMemberships.computeIfAbsent(manager, k -> new IpMembership()).setIpSets(ipSets);
    }

    /**
     * Sets the security groups the address belongs to as one manager sees them.
     */
    public void setSecurityGroups(ModelKey manager, Set<Reference> securityGroups) {
        // Shares the per-manager entry with setIpSets, so the two calls can come in either order
        // and neither overwrites the other's part.
        ipMemberships.computeIfAbsent(manager, k -> new IpMembership()).setSecurityGroups(securityGroups);
    }
}
