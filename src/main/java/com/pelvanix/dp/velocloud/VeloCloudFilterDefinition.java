package com.pelvanix.dp.velocloud;

/**
 * ip is an address, "any", or the name of a non-VeloCloud site.
 *
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudFilterDefinition {

    private String ip;
    private Integer specificMulticast;
    private Integer vlan;
    private Integer portLow;
    private Integer portHigh;

    public boolean hasIp() {
        return ip != null;
    }

    public String getIp() {
        return ip == null ? "" : ip;
    }

    public boolean hasSpecificMulticast() {
        return specificMulticast != null;
    }

    public int getSpecificMulticast() {
        return specificMulticast == null ? 0 : specificMulticast;
    }

    public boolean hasVlan() {
        return vlan != null;
    }

    public int getVlan() {
        return vlan == null ? 0 : vlan;
    }

    public boolean hasPortLow() {
        return portLow != null;
    }

    public int getPortLow() {
        return portLow == null ? 0 : portLow;
    }

    public boolean hasPortHigh() {
        return portHigh != null;
    }

    public int getPortHigh() {
        return portHigh == null ? 0 : portHigh;
    }
}
