package com.pelvanix.dp.velocloud;

/**
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudSourceFilter {

    private Integer osVersion;
    private VeloCloudFilterDefinition source;

    public boolean hasOsVersion() {
        return osVersion != null;
    }

    public int getOsVersion() {
        return osVersion == null ? 0 : osVersion;
    }

    public boolean hasSource() {
        return source != null;
    }

    public VeloCloudFilterDefinition getSource() {
        return source == null ? new VeloCloudFilterDefinition() : source;
    }
}
