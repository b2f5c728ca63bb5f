package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX interfaces object as the collector sends it, read from JSON.
 */
public class Interfaces {
    private List<Interface> inf = new ArrayList<>();

    public List<Interface> getInf() {
        return inf;
    }

    public void setInf(List<Interface> inf) {
        this.inf = inf;
    }
}
