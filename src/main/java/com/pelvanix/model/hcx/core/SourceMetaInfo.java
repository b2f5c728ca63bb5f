/*
 * Holds the stored source metadata of an endpoint: its id, a server URL and a list of cloud
 * management platforms.
 */
package com.pelvanix.model.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical source meta info as the programs store it in the config store.
 */
public class SourceMetaInfo extends BaseDataEntity {
    /**
     * Starts as an empty list, so a new record can be read without a null check.
     * setCloudManagementPlatforms replaces it with whatever list is passed, null included.
     */
    private List<CloudManagementPlatform> cloudManagementPlatforms = new ArrayList<>();
    private String endpointId;
    private String serverUrl;

    public List<CloudManagementPlatform> getCloudManagementPlatforms() {
        return cloudManagementPlatforms;
    }

    public void setCloudManagementPlatforms(List<CloudManagementPlatform> cloudManagementPlatforms) {
        this.cloudManagementPlatforms = cloudManagementPlatforms;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
