package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One next hop of a layer-3 rule: the address traffic is sent to ("connected" for a directly
 * connected subnet, "local" for the device's own address) and the interface it leaves through.
 */
public class NextHop {
    private String address;
    private String interfaceName;
    private final List<ContextEntry> contexts = new ArrayList<>();

    /** For reading the model back from JSON. */
    private NextHop() {
    }

    public NextHop(String address, String interfaceName) {
        this.address = address;
        this.interfaceName = interfaceName;
    }

    public String getAddress() {
        return address;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public List<ContextEntry> getContexts() {
        return contexts;
    }
}
