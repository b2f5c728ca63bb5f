/*
 * Problem event that holds a list of MtuInterfaceMap entries, reusing that type from the sibling
 * events package, together with one manager reference.
 */
package com.pelvanix.model.core.events.nsxt;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseProblem;
import com.pelvanix.model.core.events.nsx.MtuInterfaceMap;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: NSXT mtu mismatch event.
 */
public class NSXTMtuMismatchEvent extends BaseProblem {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXTMtuMismatchEvent";

    /**
     * Starts as an empty ArrayList. getMtuInterfaceMaps returns this same list, so callers can
     * append entries to it in place.
     */
    private List<MtuInterfaceMap> mtuInterfaceMaps = new ArrayList<>();
    private Reference nsxtManager;

    public List<MtuInterfaceMap> getMtuInterfaceMaps() {
        return mtuInterfaceMaps;
    }

    public void setMtuInterfaceMaps(List<MtuInterfaceMap> mtuInterfaceMaps) {
        this.mtuInterfaceMaps = mtuInterfaceMaps;
    }

    public Reference getNsxtManager() {
        return nsxtManager;
    }

    public void setNsxtManager(Reference nsxtManager) {
        this.nsxtManager = nsxtManager;
    }
}
