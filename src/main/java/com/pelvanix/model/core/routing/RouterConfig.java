/*
 * Gathers a router's routing settings: on/off flags for BGP, ECMP, logging and OSPF, the matching
 * BGP and OSPF detail objects, the router id and the advertisement settings. Each field is a plain
 * bean property with no checks, and every field stays null until set, so a caller must test for
 * null before reading a flag or config.
 */
package com.pelvanix.model.core.routing;

import com.pelvanix.model.core.FlagState;
import com.pelvanix.model.core.Reference;

/**
 * A router config, as part of the model.
 */
public class RouterConfig {
    private RoutingAdvertisement routingAdvertisementInfo;
    /**
     * Each protocol flag is stored apart from its detail object (bgp from bgpConfig, ospf from
     * ospfConfig); this class does not keep the two in step.
     */
    private FlagState bgp;
    private BgpConfig bgpConfig;
    private FlagState ecmp;
    private FlagState logging;
    private FlagState ospf;
    private OspfConfig ospfConfig;
    /**
     * The router id is held both as text and as a Reference; the two are set independently of each
     * other.
     */
    private String routerId;
    private Reference routerIdRef;

    public FlagState getBgp() {
        return bgp;
    }

    public void setBgp(FlagState bgp) {
        this.bgp = bgp;
    }

    public BgpConfig getBgpConfig() {
        return bgpConfig;
    }

    public void setBgpConfig(BgpConfig bgpConfig) {
        this.bgpConfig = bgpConfig;
    }

    public FlagState getEcmp() {
        return ecmp;
    }

    public void setEcmp(FlagState ecmp) {
        this.ecmp = ecmp;
    }

    public FlagState getLogging() {
        return logging;
    }

    public void setLogging(FlagState logging) {
        this.logging = logging;
    }

    public FlagState getOspf() {
        return ospf;
    }

    public void setOspf(FlagState ospf) {
        this.ospf = ospf;
    }

    public OspfConfig getOspfConfig() {
        return ospfConfig;
    }

    public void setOspfConfig(OspfConfig ospfConfig) {
        this.ospfConfig = ospfConfig;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public Reference getRouterIdRef() {
        return routerIdRef;
    }

    public void setRouterIdRef(Reference routerIdRef) {
        this.routerIdRef = routerIdRef;
    }

    public RoutingAdvertisement getRoutingAdvertisementInfo() {
        return routingAdvertisementInfo;
    }

    public void setRoutingAdvertisementInfo(RoutingAdvertisement routingAdvertisementInfo) {
        this.routingAdvertisementInfo = routingAdvertisementInfo;
    }
}
