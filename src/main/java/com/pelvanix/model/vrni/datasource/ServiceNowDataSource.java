package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.BaseDataSource;

/**
 * A ServiceNow data source and its URL.
 */
public class ServiceNowDataSource extends BaseDataSource {
    private String url;
    /** Whether the data source carries its own CMDB graph configuration (JSON) instead of the default one. */
    private boolean customisedGraphConfig;
    private String graphConfiguration;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getCustomisedGraphConfig() {
        return customisedGraphConfig;
    }

    public void setCustomisedGraphConfig(boolean customisedGraphConfig) {
        this.customisedGraphConfig = customisedGraphConfig;
    }

    public String getGraphConfiguration() {
        return graphConfiguration;
    }

    public void setGraphConfiguration(String graphConfiguration) {
        this.graphConfiguration = graphConfiguration;
    }
}
