package com.pelvanix.model.vmware.nsx.v4_0;

public class RoutingGlobalConfig {
    private boolean ecmp;
    private String logging;
    private String routerId;

    public boolean isEcmp() {
        return ecmp;
    }

    public void setEcmp(boolean ecmp) {
        this.ecmp = ecmp;
    }

    public String getLogging() {
        return logging;
    }

    public void setLogging(String logging) {
        this.logging = logging;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }
}
