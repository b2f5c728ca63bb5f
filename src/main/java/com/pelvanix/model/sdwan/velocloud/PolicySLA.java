package com.pelvanix.model.sdwan.velocloud;

public class PolicySLA {
    private long lossPCT;

    public long getLossPCT() {
        return lossPCT;
    }

    public void setLossPCT(long lossPCT) {
        this.lossPCT = lossPCT;
    }
}
