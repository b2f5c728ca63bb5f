package com.pelvanix.model.core;

/**
 * A firewall version runtime info, as part of the model.
 */
public class FirewallVersionRuntimeInfo {
    private long version;

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
