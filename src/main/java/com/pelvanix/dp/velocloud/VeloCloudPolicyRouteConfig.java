package com.pelvanix.dp.velocloud;

import java.util.Collections;
import java.util.List;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudPolicyRouteConfig {

    private String name;
    private String dataCenterIp;
    private String type;
    private Boolean backhaulEdgesAutoSelection;
    private Boolean bypassGateway;
    private List<VeloCloudBackHaulEdge> backHaulEdges;

    public boolean hasName() {
        return name != null;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public boolean hasDataCenterIp() {
        return dataCenterIp != null;
    }

    public String getDataCenterIp() {
        return dataCenterIp == null ? "" : dataCenterIp;
    }

    public boolean hasType() {
        return type != null;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public boolean hasBackhaulEdgesAutoSelection() {
        return backhaulEdgesAutoSelection != null;
    }

    public boolean getBackhaulEdgesAutoSelection() {
        return backhaulEdgesAutoSelection == null ? false : backhaulEdgesAutoSelection;
    }

    public boolean hasBypassGateway() {
        return bypassGateway != null;
    }

    public boolean getBypassGateway() {
        return bypassGateway == null ? false : bypassGateway;
    }

    public List<VeloCloudBackHaulEdge> getBackHaulEdgesList() {
        return backHaulEdges == null ? Collections.emptyList() : backHaulEdges;
    }

    public int getBackHaulEdgesCount() {
        return backHaulEdges == null ? 0 : backHaulEdges.size();
    }
}
