package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX routing global config object as the collector sends it, read from JSON.
 */
public class RoutingGlobalConfig {
    private boolean ecmp;
    private Logging logging;
    private String routerId;

    public boolean isEcmp() {
        return ecmp;
    }

    public void setEcmp(boolean ecmp) {
        this.ecmp = ecmp;
    }

    public Logging getLogging() {
        return logging;
    }

    public void setLogging(Logging logging) {
        this.logging = logging;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    /**
     * The NSX logging object as the collector sends it, read from JSON.
     */
    public static class Logging {
        private boolean enable;

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }
}
