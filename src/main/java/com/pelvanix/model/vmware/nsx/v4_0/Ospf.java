package com.pelvanix.model.vmware.nsx.v4_0;

import java.util.ArrayList;
import java.util.List;

/**
 * The NSX ospf object as the collector sends it, read from JSON.
 */
public class Ospf {
    private boolean defaultOriginate;
    private boolean enabled;
    private String forwardingAddress;
    private boolean gracefulRestart;
    private OspfAreas ospfAreas;
    private OspfInterfaces ospfInterfaces;
    private List<OspfNeighbour> ospfNeighbours = new ArrayList<>();
    private String protocolAddress;
    private Redistribution redistribution;

    public boolean isDefaultOriginate() {
        return defaultOriginate;
    }

    public void setDefaultOriginate(boolean defaultOriginate) {
        this.defaultOriginate = defaultOriginate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getForwardingAddress() {
        return forwardingAddress;
    }

    public void setForwardingAddress(String forwardingAddress) {
        this.forwardingAddress = forwardingAddress;
    }

    public boolean isGracefulRestart() {
        return gracefulRestart;
    }

    public void setGracefulRestart(boolean gracefulRestart) {
        this.gracefulRestart = gracefulRestart;
    }

    public OspfAreas getOspfAreas() {
        return ospfAreas;
    }

    public void setOspfAreas(OspfAreas ospfAreas) {
        this.ospfAreas = ospfAreas;
    }

    public OspfInterfaces getOspfInterfaces() {
        return ospfInterfaces;
    }

    public void setOspfInterfaces(OspfInterfaces ospfInterfaces) {
        this.ospfInterfaces = ospfInterfaces;
    }

    public List<OspfNeighbour> getOspfNeighbours() {
        return ospfNeighbours;
    }

    public void setOspfNeighbours(List<OspfNeighbour> ospfNeighbours) {
        this.ospfNeighbours = ospfNeighbours;
    }

    public String getProtocolAddress() {
        return protocolAddress;
    }

    public void setProtocolAddress(String protocolAddress) {
        this.protocolAddress = protocolAddress;
    }

    public Redistribution getRedistribution() {
        return redistribution;
    }

    public void setRedistribution(Redistribution redistribution) {
        this.redistribution = redistribution;
    }

    /**
     * The NSX ospf areas object as the collector sends it, read from JSON.
     */
    public static class OspfAreas {
        private String ospfArea;

        public String getOspfArea() {
            return ospfArea;
        }

        public void setOspfArea(String ospfArea) {
            this.ospfArea = ospfArea;
        }

        public static class OspfArea {

            public static class Authentication {
                private Type type;

                public Type getType() {
                    return type;
                }

                public void setType(Type type) {
                    this.type = type;
                }
            }
        }
    }
}
