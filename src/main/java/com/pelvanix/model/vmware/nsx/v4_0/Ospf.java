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
    private OspfNeighbours ospfNeighbours;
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

    public OspfNeighbours getOspfNeighbours() {
        return ospfNeighbours;
    }

    public void setOspfNeighbours(OspfNeighbours ospfNeighbours) {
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
        private List<OspfArea> ospfArea = new ArrayList<>();

        public List<OspfArea> getOspfArea() {
            return ospfArea;
        }

        public void setOspfArea(List<OspfArea> ospfArea) {
            this.ospfArea = ospfArea;
        }

        /** One OSPF area of the edge. */
        public static class OspfArea {
            private Integer areaId;
            private String type;
            private Authentication authentication;

            public Integer getAreaId() {
                return areaId;
            }

            public void setAreaId(Integer areaId) {
                this.areaId = areaId;
            }

            /** @return the kind of area (e.g. normal or nssa), as the manager names it */
            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public Authentication getAuthentication() {
                return authentication;
            }

            public void setAuthentication(Authentication authentication) {
                this.authentication = authentication;
            }

            public static class Authentication {
                private String type;

                /** @return the kind of authentication (e.g. none, password or md5), as the manager names it */
                public String getType() {
                    return type;
                }

                public void setType(String type) {
                    this.type = type;
                }
            }
        }
    }

    /** The OSPF neighbours of the edge, and whether the manager failed to report them. */
    public static class OspfNeighbours {
        private List<OspfNeighbour> ospfNeighbour = new ArrayList<>();
        private Boolean apiError;

        public List<OspfNeighbour> getOspfNeighbour() {
            return ospfNeighbour;
        }

        public void setOspfNeighbour(List<OspfNeighbour> ospfNeighbour) {
            this.ospfNeighbour = ospfNeighbour;
        }

        /** @return true when the manager's call for the neighbours failed; null when not reported */
        public Boolean isApiError() {
            return apiError;
        }

        public void setApiError(Boolean apiError) {
            this.apiError = apiError;
        }
    }
}
