package com.pelvanix.model.core;

import java.util.Objects;

/**
 * A firewall version runtime info, as part of the model: the firewall version an element (the
 * firewall, a cluster or a host) has, with its publish state.
 */
public class FirewallVersionRuntimeInfo {
    private Reference element;
    private long version;
    private String state;
    private boolean latest;

    public FirewallVersionRuntimeInfo() {
    }

    public FirewallVersionRuntimeInfo(Reference element, long version, String state, boolean latest) {
        this.element = element;
        this.version = version;
        this.state = state;
        this.latest = latest;
    }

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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** @return true when the version is the one the element was last seen with */
    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FirewallVersionRuntimeInfo)) {
            return false;
        }
        FirewallVersionRuntimeInfo that = (FirewallVersionRuntimeInfo) o;
        return version == that.version && latest == that.latest && Objects.equals(element, that.element)
                && Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(element, version, state, latest);
    }

    @Override
    public String toString() {
        return element + "@" + version + " " + state;
    }
}
