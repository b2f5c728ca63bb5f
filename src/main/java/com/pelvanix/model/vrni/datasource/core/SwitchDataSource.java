package com.pelvanix.model.vrni.datasource.core;

/**
 * A switch or router data source, with the site and region it stands in.
 */
public class SwitchDataSource extends BaseDataSource {
    private String site;
    private String region;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
