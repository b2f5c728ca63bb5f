package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter host list summary object as the collector sends it, read from JSON.
 */
public class HostListSummary {
    private Config config;
    private HostHardwareSummary hardware;
    private HostRuntimeInfo runtime;

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public HostHardwareSummary getHardware() {
        return hardware;
    }

    public void setHardware(HostHardwareSummary hardware) {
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
        private AboutInfo product;

        public AboutInfo getProduct() {
            return product;
        }

        public void setProduct(AboutInfo product) {
            this.product = product;
        }
    }
}
