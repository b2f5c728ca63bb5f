package com.pelvanix.dp.velocloud;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudPolicyQOS {

    private String type;
    private VeloCloudPolicyScheduler rx;
    private VeloCloudPolicyScheduler tx;

    public boolean hasType() {
        return type != null;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public boolean hasRx() {
        return rx != null;
    }

    public VeloCloudPolicyScheduler getRx() {
        return rx == null ? new VeloCloudPolicyScheduler() : rx;
    }

    public boolean hasTx() {
        return tx != null;
    }

    public VeloCloudPolicyScheduler getTx() {
        return tx == null ? new VeloCloudPolicyScheduler() : tx;
    }
}
