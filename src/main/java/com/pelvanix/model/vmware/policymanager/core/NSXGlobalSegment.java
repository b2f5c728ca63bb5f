package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.BaseDataEntity;

public class NSXGlobalSegment extends BaseDataEntity {
    private Long globalVni;
    private String sitePolicySegments;

    public Long getGlobalVni() {
        return globalVni;
    }

    public void setGlobalVni(Long globalVni) {
        this.globalVni = globalVni;
    }

    public String getSitePolicySegments() {
        return sitePolicySegments;
    }

    public void setSitePolicySegments(String sitePolicySegments) {
        this.sitePolicySegments = sitePolicySegments;
    }
}
