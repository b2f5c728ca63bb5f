/*
 * Adds a single free-form status string to the shared K8SDataEntity fields.
 */
package com.pelvanix.model.core.kubernetes;

/**
 * Entity: kubernetes namespace.
 */
public class KubernetesNamespace extends K8SDataEntity {
    /**
     * Hides K8SDataEntity.ENTITY_TYPE rather than overriding it.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.kubernetes.KubernetesNamespace.config";
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
