package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX controllers object as the collector sends it, read from JSON.
 */
public class Controllers {
    private List<Controller> controller = new ArrayList<>();

    public List<Controller> getController() {
        return controller;
    }

    public void setController(List<Controller> controller) {
        this.controller = controller;
    }
}
