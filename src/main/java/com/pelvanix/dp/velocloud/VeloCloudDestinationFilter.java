package com.pelvanix.dp.velocloud;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudDestinationFilter {

    private String hostname;
    private Integer protocol;
    private VeloCloudFilterDefinition destination;

    public boolean hasHostname() {
        return hostname != null;
    }

    public String getHostname() {
        return hostname == null ? "" : hostname;
    }

    public boolean hasProtocol() {
        return protocol != null;
    }

    public int getProtocol() {
        return protocol == null ? 0 : protocol;
    }

    public boolean hasDestination() {
        return destination != null;
    }

    public VeloCloudFilterDefinition getDestination() {
        return destination == null ? new VeloCloudFilterDefinition() : destination;
    }
}
