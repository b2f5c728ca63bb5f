package com.pelvanix.model.vmware.vcenter;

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
