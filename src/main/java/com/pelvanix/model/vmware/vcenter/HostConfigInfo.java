package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter host config info object as the collector sends it, read from JSON.
 */
public class HostConfigInfo {
    private HostNetworkInfo network;
    private VsanHostConfig vsanHostConfig;

    public HostNetworkInfo getNetwork() {
        return network;
    }

    public void setNetwork(HostNetworkInfo network) {
        this.network = network;
    }

    public VsanHostConfig getVsanHostConfig() {
        return vsanHostConfig;
    }

    public void setVsanHostConfig(VsanHostConfig vsanHostConfig) {
        this.vsanHostConfig = vsanHostConfig;
    }

    /**
     * The vCenter vsan host config object as the collector sends it, read from JSON.
     */
    public static class VsanHostConfig {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
