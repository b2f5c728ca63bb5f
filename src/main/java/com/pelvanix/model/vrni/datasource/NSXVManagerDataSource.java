package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.BaseDataSource;

/**
 * An NSX-V manager data source and whether latency is collected from it.
 */
public class NSXVManagerDataSource extends BaseDataSource {
    private boolean latencyEnabled;

    public boolean isLatencyEnabled() {
        return latencyEnabled;
    }

    public void setLatencyEnabled(boolean latencyEnabled) {
        this.latencyEnabled = latencyEnabled;
    }
}
