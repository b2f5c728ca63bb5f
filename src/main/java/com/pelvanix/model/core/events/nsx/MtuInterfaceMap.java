/*
 * Pairs an mtu value with a set of interface references; it is a plain holder, not an event.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A mtu interface map, as part of the model.
 */
public class MtuInterfaceMap {
    private Set<Reference> interfaces = new LinkedHashSet<>();
    /**
     * A boxed Integer, so an unset mtu reads as null, not 0.
     */
    private Integer mtu;

    public Set<Reference> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(Set<Reference> interfaces) {
        this.interfaces = interfaces;
    }

    public Integer getMtu() {
        return mtu;
    }

    public void setMtu(Integer mtu) {
        this.mtu = mtu;
    }
}
