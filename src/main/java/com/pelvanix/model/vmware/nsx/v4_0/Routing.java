/*
 * Groups routing settings: an enabled flag, the global config and the BGP and OSPF sections, each
 * section null until set.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX routing object as the collector sends it, read from JSON.
 */
public class Routing {
    private Bgp bgp;
    /**
     * Primitive, so an absent value reads false, while the bgp, ospf and routingGlobalConfig
     * references stay null and need a null check before a reader goes deeper.
     */
    private boolean enabled;
    private Ospf ospf;
    private RoutingGlobalConfig routingGlobalConfig;

    public Bgp getBgp() {
        return bgp;
    }

    public void setBgp(Bgp bgp) {
        this.bgp = bgp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Ospf getOspf() {
        return ospf;
    }

    public void setOspf(Ospf ospf) {
        this.ospf = ospf;
    }

    public RoutingGlobalConfig getRoutingGlobalConfig() {
        return routingGlobalConfig;
    }

    public void setRoutingGlobalConfig(RoutingGlobalConfig routingGlobalConfig) {
        this.routingGlobalConfig = routingGlobalConfig;
    }
}
