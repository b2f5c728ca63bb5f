package com.pelvanix.datacontracts;

/**
 * An NSX system event without a class of its own.
 */
public class GenericNSXSystemEventUI extends EventBaseUI {

    private SystemEventUI nsxSystemEventKey;

    public SystemEventUI getNsxSystemEventKey() {
        return nsxSystemEventKey;
    }

    public void setNsxSystemEventKey(SystemEventUI nsxSystemEventKey) {
        this.nsxSystemEventKey = nsxSystemEventKey;
    }

}
