package com.pelvanix.dp.velocloud;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudBackHaulEdge {

    private Integer edgeId;
    private String edgeLogicalId;

    public boolean hasEdgeId() {
        return edgeId != null;
    }

    public int getEdgeId() {
        return edgeId == null ? 0 : edgeId;
    }

    public boolean hasEdgeLogicalId() {
        return edgeLogicalId != null;
    }

    public String getEdgeLogicalId() {
        return edgeLogicalId == null ? "" : edgeLogicalId;
    }
}
