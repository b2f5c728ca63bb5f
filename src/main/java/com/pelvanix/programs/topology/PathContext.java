/*
 * Holds the mutable state gathered during one direction of a path traversal: routes per VRF, a NAT
 * rule per VRF, VRF IP infos, VTEP-to-layer-2 network links, EVPN route info and an EVPN error
 * string. The getters return the live collections, so changes made through them are seen by every
 * later reader.
 */
package com.pelvanix.programs.topology;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class PathContext extends TraversalContext {
    private final ComputeVMToVMTopology.PathDirection direction;
    /**
     * A HashMultimap keeps a set of routes for each VRF key, so adding an equal route twice for
     * one VRF stores it only once.
     */
    private SetMultimap<ModelKey, Route> vrfToRoutes = HashMultimap.create();

    /**
     * Holds one NAT rule per VRF; a later addVrfNatInfo for the same VRF replaces the earlier
     * rule.
     */
    private Map<ModelKey, NatRule> vrfToNatMap = new LinkedHashMap<>();

    
    /**
     * Kept in insertion order; the field is final, so only its contents change.
     */
    private final List<ComputeVMToVMTopology.VrfIpInfo> vrfIpInfos = Lists.newLinkedList();
    private Map<String, ModelKey> vtepToVxlanInfos = new LinkedHashMap<>();
    /**
     * Keyed by the pair of underlay and overlay VRF keys; adding the same pair again overwrites
     * the earlier entry.
     */
    private Map<Pair<ModelKey,ModelKey>, ComputeVMToVMTopology.RouteInfo> evpnRouteInfo=new LinkedHashMap<>();

    /**
     * Starts as an empty string rather than null, so readers can test it with isEmpty.
     */
    private String evpnPathError = "";
    /** The key of the VRF the traversal is heading for; null when it is not bound to one. */
    private String toVrf;

    public PathContext(ComputeVMToVMTopology.PathDirection direction) {
        this.direction = direction;
    }

    public String getEvpnPathError() {
        return evpnPathError;
    }
    public void setEvpnPathError(String evpnPathError) {
        this.evpnPathError=evpnPathError;
    }

    public String getToVrf() {
        return toVrf;
    }

    public void setToVrf(String toVrf) {
        this.toVrf = toVrf;
    }

    public ComputeVMToVMTopology.PathDirection getDirection() {
        return direction;
    }

    public SetMultimap<ModelKey, Route> getVrfToRoutes() {
        return vrfToRoutes;
    }

    public void addVrfIpInfo(ComputeVMToVMTopology.VrfIpInfo vrfIpInfo) {
        vrfIpInfos.add(vrfIpInfo);
    }

    public List<ComputeVMToVMTopology.VrfIpInfo> getVrfIpInfos() {
        return vrfIpInfos;
    }

    public Map<String, ModelKey> getVtepToVxlanInfos() {
        return vtepToVxlanInfos;
    }

    public void addVtepToVxlanInfo(String key, ModelKey layer2Network) {
        vtepToVxlanInfos.put(key, layer2Network);
    }

    public Map<Pair<ModelKey, ModelKey>, ComputeVMToVMTopology.RouteInfo>  getEvpnRouteInfo() {
        return evpnRouteInfo;
    }

    public void addEvpnRouteInfo(ModelKey underlayVrfMk, ModelKey overlayVrfMk, ComputeVMToVMTopology.RouteInfo routeInfo) {
        evpnRouteInfo.put(Pair.of(underlayVrfMk,overlayVrfMk),routeInfo);
    }

    public Map<ModelKey, NatRule> getVrfToNatMap() {
        return vrfToNatMap;
    }

    /**
     * Replaces the map outright, and later addVrfNatInfo calls write into the map passed here.
     */
    public void setVrfToNatMap(Map<ModelKey, NatRule> vrfToNatMap) {
        this.vrfToNatMap = vrfToNatMap;
    }

    public void addVrfNatInfo(ModelKey vrf, NatRule rule) {
        this.vrfToNatMap.put(vrf, rule);
    }

    /**
     * Returns null for a VRF that has no rule.
     */
    public NatRule getNatRuleForVrf(ModelKey vrfMK) {
        return this.vrfToNatMap.getOrDefault(vrfMK, null);
    }

    public void addRoute(ModelKey vrfMk, Route route) {
        this.vrfToRoutes.put(vrfMk, route);
    }

    @Override
    public String toString() {
        // Prints only the direction and the routes; the other collections are left out.
        return "PathContext{" + "direction=" + direction + ", vrfToRoutes=" + vrfToRoutes + '}';
    }
}
