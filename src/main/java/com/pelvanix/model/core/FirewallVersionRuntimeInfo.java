package com.pelvanix.model.core;

/**
 * A firewall version runtime info, as part of the model.
 */
public class FirewallVersionRuntimeInfo {
    private Reference element;
    private long version;

    public Reference getElement() {
        return element;
    }

    public void setElement(Reference element) {
        this.element = element;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
