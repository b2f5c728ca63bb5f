/*
 * Holds the stored record of a remote HCX site: endpoint identity, cloud name and type,
 * organisation id, URL, node type as plain text, two Long timestamps and place data. City and
 * country appear twice, once as top-level strings and once inside a nested Location. No setter
 * copies one pair to the other, so callers must fill whichever pair the reader expects. Every
 * accessor keeps or returns its value as given.
 */
package com.pelvanix.model.hcx.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical hcx remote site as the programs store it in the config store.
 */
public class HcxRemoteSite extends BaseDataEntity {
    /**
     * This top-level city is independent of location.city; setCity does not touch the nested
     * object.
     */
    private String city;
    private String cloudName;
    private String cloudType;
    private String country;
    private Long creationDate;
    private String endpointId;
    private String endpointType;
    private Long lastUpdated;
    /**
     * This starts null, so getLocation().getCity() throws NullPointerException until setLocation
     * has been called with an object.
     */
    private Location location;
    /**
     * Node type is free text here, while the hybridity HcxRemoteSite stores it as a NodeType enum.
     */
    private String nodeType;
    private String orgId;
    private String url;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Stores the passed object itself, so later changes made through that object show through
     * getLocation.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The HCX location object as the collector sends it, read from JSON.
     */
    public static class Location {
        /**
         * Both nested fields start null and are never checked, so a location given no values
         * yields null for city and country.
         */
        private String city;
        private String country;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }
}
