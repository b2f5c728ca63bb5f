package com.pelvanix.dp.velocloud;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudPolicySLA {

    private Integer jitterInMS;
    private Integer latencyInMS;
    private Double lossPCT;

    public boolean hasJitterInMS() {
        return jitterInMS != null;
    }

    public int getJitterInMS() {
        return jitterInMS == null ? 0 : jitterInMS;
    }

    public boolean hasLatencyInMS() {
        return latencyInMS != null;
    }

    public int getLatencyInMS() {
        return latencyInMS == null ? 0 : latencyInMS;
    }

    public boolean hasLossPCT() {
        return lossPCT != null;
    }

    public double getLossPCT() {
        return lossPCT == null ? 0 : lossPCT;
    }
}
