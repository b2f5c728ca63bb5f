package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class Layer3Rule {
    private List<Object> nextHops = new ArrayList<>();

    public List<Object> getNextHops() {
        return nextHops;
    }

    public void setNextHops(List<Object> nextHops) {
        this.nextHops = nextHops;
    }
}
