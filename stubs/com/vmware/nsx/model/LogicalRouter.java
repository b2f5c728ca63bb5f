// Stand-in for com.vmware.nsx.model.LogicalRouter, a model class of the network manager SDK, which
// no registry serves: a data holder with only the members the project calls; what is set is what is
// read back.
package com.vmware.nsx.model;

import com.vmware.vapi.bindings.StaticStructure;
import java.util.List;

/**
 * Keeps each router value in a plain field that its setter writes and its getter returns as is; it
 * has no Builder and no _validate or _getDataValue, unlike the SDK's generated model class, so
 * nothing here checks the values.
 */
public class LogicalRouter implements StaticStructure {

    private String id;
    private String displayName;
    private LogicalRouterConfig advancedConfig;
    private String routerType;
    private String highAvailabilityMode;
    private String failoverMode;
    private List<Tag> tags;
    private String edgeClusterId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public LogicalRouterConfig getAdvancedConfig() {
        return advancedConfig;
    }

    public void setAdvancedConfig(LogicalRouterConfig advancedConfig) {
        this.advancedConfig = advancedConfig;
    }

    public String getRouterType() {
        return routerType;
    }

    public void setRouterType(String routerType) {
        this.routerType = routerType;
    }

    public String getHighAvailabilityMode() {
        return highAvailabilityMode;
    }

    public void setHighAvailabilityMode(String highAvailabilityMode) {
        this.highAvailabilityMode = highAvailabilityMode;
    }

    public String getFailoverMode() {
        return failoverMode;
    }

    public void setFailoverMode(String failoverMode) {
        this.failoverMode = failoverMode;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getEdgeClusterId() {
        return edgeClusterId;
    }

    public void setEdgeClusterId(String edgeClusterId) {
        this.edgeClusterId = edgeClusterId;
    }
}
