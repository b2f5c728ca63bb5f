package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.BaseDataSource;

/**
 * An NSX-T manager data source: its URL and whether its intelligence appliance is there and
 * collected from.
 */
public class NSXTManagerDataSource extends BaseDataSource {
    private String url;
    private Boolean nsxiApplianceAvailable;
    /** Whether collection from the NSX-I appliance is on; off until it is turned on. */
    private boolean nsxiCollectionEnabled;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getNsxiApplianceAvailable() {
        return nsxiApplianceAvailable;
    }

    public void setNsxiApplianceAvailable(Boolean nsxiApplianceAvailable) {
        this.nsxiApplianceAvailable = nsxiApplianceAvailable;
    }

    public boolean getNsxiCollectionEnabled() {
        return nsxiCollectionEnabled;
    }

    public void setNsxiCollectionEnabled(boolean nsxiCollectionEnabled) {
        this.nsxiCollectionEnabled = nsxiCollectionEnabled;
    }
}
