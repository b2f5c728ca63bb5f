package com.pelvanix.model.veriflow.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A route of a VRF: traffic to the prefix goes to its next hops; of two rules for one prefix the
 * one with the lower administrative distance wins. A next VRF, when set, is the VRF the next hop
 * is looked up in.
 */
public class Layer3Rule {
    private String prefix;
    private List<NextHop> nextHops = new ArrayList<>();
    private int administrativeDistance;
    private String nextVrf;
    private final List<ContextEntry> contexts = new ArrayList<>();

    /** For reading the model back from JSON. */
    private Layer3Rule() {
    }

    public Layer3Rule(String prefix, String nextHop, String interfaceName, int administrativeDistance,
                      String nextVrf) {
        this.prefix = prefix;
        this.nextHops.add(new NextHop(nextHop, interfaceName));
        this.administrativeDistance = administrativeDistance;
        this.nextVrf = nextVrf;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<NextHop> getNextHops() {
        return nextHops;
    }

    public void setNextHops(List<NextHop> nextHops) {
        this.nextHops = nextHops;
    }

    public int getAdministrativeDistance() {
        return administrativeDistance;
    }

    public String getNextVrf() {
        return nextVrf;
    }

    public List<ContextEntry> getContexts() {
        return contexts;
    }
}
