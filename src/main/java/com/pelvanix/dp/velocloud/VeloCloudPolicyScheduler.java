package com.pelvanix.dp.velocloud;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudPolicyScheduler {

    private Integer bandwidth;
    private Integer bandwidthWithCapPCT;
    private Integer burst;
    private Integer latency;
    private String priority;
    private Integer queueLength;

    public boolean hasBandwidth() {
        return bandwidth != null;
    }

    public int getBandwidth() {
        return bandwidth == null ? 0 : bandwidth;
    }

    public boolean hasBandwidthWithCapPCT() {
        return bandwidthWithCapPCT != null;
    }

    public int getBandwidthWithCapPCT() {
        return bandwidthWithCapPCT == null ? 0 : bandwidthWithCapPCT;
    }

    public boolean hasBurst() {
        return burst != null;
    }

    public int getBurst() {
        return burst == null ? 0 : burst;
    }

    public boolean hasLatency() {
        return latency != null;
    }

    public int getLatency() {
        return latency == null ? 0 : latency;
    }

    public boolean hasPriority() {
        return priority != null;
    }

    public String getPriority() {
        return priority == null ? "" : priority;
    }

    public boolean hasQueueLength() {
        return queueLength != null;
    }

    public int getQueueLength() {
        return queueLength == null ? 0 : queueLength;
    }
}
