package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDataEntity;

public class NSXManagerRuntime extends BaseDataEntity {
    private UnderlayHealth underlayHealth;

    public UnderlayHealth getUnderlayHealth() {
        return underlayHealth;
    }

    public void setUnderlayHealth(UnderlayHealth underlayHealth) {
        this.underlayHealth = underlayHealth;
    }

    public static class UnderlayHealth {
        private String hostsHealth;

        public String getHostsHealth() {
            return hostsHealth;
        }

        public void setHostsHealth(String hostsHealth) {
            this.hostsHealth = hostsHealth;
        }

        public static class Builder {
        }
    }
}
