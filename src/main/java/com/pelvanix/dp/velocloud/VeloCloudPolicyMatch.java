package com.pelvanix.dp.velocloud;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudPolicyMatch {

    private VeloCloudAppFilter app;
    private VeloCloudSourceFilter source;
    private VeloCloudDestinationFilter destination;

    public boolean hasApp() {
        return app != null;
    }

    public VeloCloudAppFilter getApp() {
        return app == null ? new VeloCloudAppFilter() : app;
    }

    public boolean hasSource() {
        return source != null;
    }

    public VeloCloudSourceFilter getSource() {
        return source == null ? new VeloCloudSourceFilter() : source;
    }

    public boolean hasDestination() {
        return destination != null;
    }

    public VeloCloudDestinationFilter getDestination() {
        return destination == null ? new VeloCloudDestinationFilter() : destination;
    }
}
