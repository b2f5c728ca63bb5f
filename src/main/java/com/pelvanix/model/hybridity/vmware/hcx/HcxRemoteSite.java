/*
 * Holds the stored record of a remote HCX site. It extends HcxSite with location strings, a cloud
 * name, an organisation id, a URL, a typed node type and a reference named remoteManager.
 */
package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.core.Reference;

/**
 * The canonical hcx remote site as the programs store it in the config store.
 */
public class HcxRemoteSite extends HcxSite {
    /**
     * City and country are flat strings here, with no nested location object as in the core
     * HcxRemoteSite.
     */
    private String city;
    private String cloudName;
    private String country;
    /**
     * This is an enum, so only declared NodeType values can be stored, unlike the free-text node
     * type of the core record.
     */
    private NodeType nodeType;
    private String orgId;
    private Reference remoteManager;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType nodeType) {
        this.nodeType = nodeType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Reference getRemoteManager() {
        return remoteManager;
    }

    public void setRemoteManager(Reference remoteManager) {
        this.remoteManager = remoteManager;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
