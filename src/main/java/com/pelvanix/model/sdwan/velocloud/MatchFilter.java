package com.pelvanix.model.sdwan.velocloud;

public class MatchFilter {
    private PolicyPortRange portRange;

    public PolicyPortRange getPortRange() {
        return portRange;
    }

    public void setPortRange(PolicyPortRange portRange) {
        this.portRange = portRange;
    }
}
