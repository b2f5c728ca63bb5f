/*
 * Event whose only field of its own is an ordered list of MtuInterfaceMap entries.
 */
package com.pelvanix.model.core.events.nsx;

import com.pelvanix.model.core.events.NSXManagerBaseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Event: NSX edge mtu mismatch event.
 */
public class NSXEdgeMtuMismatchEvent extends NSXManagerBaseEvent {
    public static final String ENTITY_TYPE = "com.pelvanix.model.event.NSXEdgeMtuMismatchEvent";

    /**
     * Starts empty, keeps order and allows duplicates. After setList(null), getList returns null.
     */
    private List<MtuInterfaceMap> list = new ArrayList<>();

    public List<MtuInterfaceMap> getList() {
        return list;
    }

    public void setList(List<MtuInterfaceMap> list) {
        this.list = list;
    }
}
