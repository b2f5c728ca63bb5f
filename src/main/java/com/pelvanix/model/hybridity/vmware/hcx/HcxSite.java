/*
 * Holds the stored data of one HCX site as a mutable bean on top of BaseDataEntity: its cloud and
 * endpoint types, endpoint id, local flag, references to its compute managers and two boxed Long
 * values. Each getter returns its field as is and each setter replaces it.
 */
package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical hcx site as the programs store it in the config store.
 */
public class HcxSite extends BaseDataEntity {
    private CloudType cloudType;
    /**
     * Starts as an empty HashSet, so references can be added without a null check. The getter
     * hands out this same set, so changes made through it change the site; the setter swaps the
     * whole set, null included.
     */
    private Set<Reference> computeManagers = new HashSet<>();
    private String endpointId;
    private EndpointType endpointType;
    private boolean isLocal;
    /**
     * A boxed Long, so it reads null until set rather than zero.
     */
    private Long lastCreated;
    private Long lastUpdated;

    public CloudType getCloudType() {
        return cloudType;
    }

    public void setCloudType(CloudType cloudType) {
        this.cloudType = cloudType;
    }

    public Set<Reference> getComputeManagers() {
        return computeManagers;
    }

    public void setComputeManagers(Set<Reference> computeManagers) {
        this.computeManagers = computeManagers;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public EndpointType getEndpointType() {
        return endpointType;
    }

    public void setEndpointType(EndpointType endpointType) {
        this.endpointType = endpointType;
    }

    /**
     * The boolean is false until setIsLocal is called.
     */
    public boolean isIsLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public Long getLastCreated() {
        return lastCreated;
    }

    public void setLastCreated(Long lastCreated) {
        this.lastCreated = lastCreated;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
