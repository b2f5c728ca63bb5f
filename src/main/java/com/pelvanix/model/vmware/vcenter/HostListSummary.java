package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter host list summary object as the collector sends it, read from JSON.
 */
public class HostListSummary {
    private Config config;
    private List<HostSystemIdentificationInfo> hardware = new ArrayList<>();
    private HostRuntimeInfo runtime;

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public List<HostSystemIdentificationInfo> getHardware() {
        return hardware;
    }

    public void setHardware(List<HostSystemIdentificationInfo> hardware) {
        this.hardware = hardware;
    }

    public HostRuntimeInfo getRuntime() {
        return runtime;
    }

    public void setRuntime(HostRuntimeInfo runtime) {
        this.runtime = runtime;
    }

    /**
     * The vCenter config object as the collector sends it, read from JSON.
     */
    public static class Config {
        private String product;

        public String getProduct() {
            return product;
        }

        public void setProduct(String product) {
            this.product = product;
        }
    }
}
