/*
 * Holds the stored record of an HCX site: cloud and endpoint type strings, an endpoint id, a local
 * flag and two Long timestamps. Each value is kept and returned as given, with no checks.
 */
package com.pelvanix.model.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical hcx local site as the programs store it in the config store.
 */
public class HcxLocalSite extends BaseDataEntity {
    private String cloudType;
    /**
     * This is a boxed Long, so null marks a time that was never set. The code gives no unit for
     * it.
     */
    private Long creationDate;
    private String endpointId;
    private String endpointType;
    /**
     * This is a primitive, so a record that never had it set reads false, while the Long fields
     * read null.
     */
    private boolean isLocal;
    private Long lastUpdated;

    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getEndpointType() {
        return endpointType;
    }

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    public boolean getIsLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
