package com.pelvanix.model.sdwan.velocloud;

/**
 * A SD-WAN object as the collector sends it (read from JSON).
 */
public class PolicySLA {
    private long lossPCT;

    public long getLossPCT() {
        return lossPCT;
    }

    public void setLossPCT(long lossPCT) {
        this.lossPCT = lossPCT;
    }
}
