package com.pelvanix.model.core.kubernetes;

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

    private List<Condition> conditions = new ArrayList<>();
    private Set<Reference> logicalPorts = new LinkedHashSet<>();
    private Set<String> nodeType = new LinkedHashSet<>();

    public List<Condition> getConditions() {
        return conditions;
    }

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
}
