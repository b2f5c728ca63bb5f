package com.pelvanix.model.veriflow.core;

/**
 * How an interface behaves beyond its addresses: whether it is virtual (a VM's or a logical
 * port rather than a physical one) and whether its MAC address is synchronized with its peer's.
 */
public class InterfaceDetails {
    private boolean virtual;
    private boolean macSynchronizedEnable;

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isMacSynchronizedEnable() {
        return macSynchronizedEnable;
    }

    public void setMacSynchronizedEnable(boolean macSynchronizedEnable) {
        this.macSynchronizedEnable = macSynchronizedEnable;
    }
}
