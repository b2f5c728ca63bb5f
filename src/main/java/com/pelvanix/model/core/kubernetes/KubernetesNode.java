/*
 * Extends K8SDataEntity with node details: OS image, kubelet and kube-proxy version strings, one
 * IP address and host name, a list of Condition values, a set of logical port references and a set
 * of node type strings. Scalar fields start null. The three collections start empty and are
 * returned live, so adding through a getter changes the node.
 */
package com.pelvanix.model.core.kubernetes;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Entity: kubernetes node.
 */
public class KubernetesNode extends K8SDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.KubernetesNode.config";
    private String osImage;
    private String kubeletVersion;
    private String kubeProxyVersion;
    /**
     * A single address, whereas KubernetesCluster holds a set.
     */
    private IpAddress ipAddress;
    private String hostName;

    /**
     * A List, so conditions keep insertion order and may repeat, unlike the set fields below.
     */
    private List<Condition> conditions = new ArrayList<>();
    private Set<Reference> logicalPorts = new LinkedHashSet<>();
    /**
     * A set of strings, so a node can carry several types, each at most once.
     */
    private Set<String> nodeType = new LinkedHashSet<>();

    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * Replaces the list by reference, so later changes to the passed list show through.
     */
    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public Set<Reference> getLogicalPorts() {
        return logicalPorts;
    }

    public void setLogicalPorts(Set<Reference> logicalPorts) {
        this.logicalPorts = logicalPorts;
    }

    public Set<String> getNodeType() {
        return nodeType;
    }

    public void setNodeType(Set<String> nodeType) {
        this.nodeType = nodeType;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getKubeProxyVersion() {
        return kubeProxyVersion;
    }

    public void setKubeProxyVersion(String kubeProxyVersion) {
        this.kubeProxyVersion = kubeProxyVersion;
    }

    public String getKubeletVersion() {
        return kubeletVersion;
    }

    public void setKubeletVersion(String kubeletVersion) {
        this.kubeletVersion = kubeletVersion;
    }

    public String getOsImage() {
        return osImage;
    }

    public void setOsImage(String osImage) {
        this.osImage = osImage;
    }
}
