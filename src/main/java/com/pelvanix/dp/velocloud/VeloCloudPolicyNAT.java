package com.pelvanix.dp.velocloud;

/**
 * Source and destination NAT addresses, "no" for none.
 *
 * Part of a VeloCloud business policy, read from the entity data's JSON by name (Gson). A field
 * the JSON leaves out is unset: has...() is false and get...() gives the default, as for a
 * protobuf message.
 */
public class VeloCloudPolicyNAT {

    private String sourceIP;
    private String destinationIP;

    public boolean hasSourceIP() {
        return sourceIP != null;
    }

    public String getSourceIP() {
        return sourceIP == null ? "" : sourceIP;
    }

    public boolean hasDestinationIP() {
        return destinationIP != null;
    }

    public String getDestinationIP() {
        return destinationIP == null ? "" : destinationIP;
    }
}
