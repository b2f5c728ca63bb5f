package com.pelvanix.model.sdwan.velocloud;

import com.pelvanix.model.core.Reference;

/**
 * A VPN hub setting of an edge or cluster: the profile and segment it applies to, and its flag.
 */
public class VPNHubConfiguration {
    private String flag;
    private Reference profile;
    private Reference segment;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public Reference getProfile() {
        return profile;
    }

    public void setProfile(Reference profile) {
        this.profile = profile;
    }

    public Reference getSegment() {
        return segment;
    }

    public void setSegment(Reference segment) {
        this.segment = segment;
    }
}
