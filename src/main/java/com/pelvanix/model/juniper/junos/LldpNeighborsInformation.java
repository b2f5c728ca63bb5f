/*
 * Mirrors the Junos LLDP neighbour table as a list of beans, one per neighbour seen on a local
 * port. Each bean holds the local interface and port id, and the remote chassis id with its
 * subtype, port id, port description and system name. All values are unparsed strings. Every
 * getter returns its field itself, so the list handed out is live.
 */
package com.pelvanix.model.juniper.junos;

import java.util.ArrayList;
import java.util.List;

/**
 * The "lldp-neighbors-information" element of the Junos "show lldp neighbors" output. Fields are
 * named after the XML elements they are read from.
 */
public class LldpNeighborsInformation {

    /**
     * Starts empty, so output with no neighbours gives an empty list; it is null only if null is
     * passed to the setter.
     */
    private List<LldpNeighborInformation> lldpNeighborInformation = new ArrayList<>();

    public List<LldpNeighborInformation> getLldpNeighborInformation() {
        return lldpNeighborInformation;
    }

    public void setLldpNeighborInformation(List<LldpNeighborInformation> lldpNeighborInformation) {
        this.lldpNeighborInformation = lldpNeighborInformation;
    }

    /** One "lldp-neighbor-information" element: a neighbour seen on a local port. */
    public static class LldpNeighborInformation {

        /** The local interface, e.g. "ge-0/0/1.0". */
        private String lldpLocalInterface;

        /**
         * Kept apart from lldpLocalInterface because the two are separate elements of the output;
         * nothing here ties one to the other.
         */
        private String lldpLocalPortId;

        /** e.g. "Mac address". */
        private String lldpRemoteChassisIdSubtype;

        /**
         * Read together with lldpRemoteChassisIdSubtype, which says what kind of value this is.
         * The string itself is not normalised.
         */
        private String lldpRemoteChassisId;

        /**
         * The remote port's description and its id are separate strings, and each stays null when
         * its element is absent.
         */
        private String lldpRemotePortDescription;

        private String lldpRemotePortId;

        /**
         * The remote system's name is kept as reported, with no trimming or case change.
         */
        private String lldpRemoteSystemName;

        public String getLldpLocalInterface() {
            return lldpLocalInterface;
        }

        public void setLldpLocalInterface(String lldpLocalInterface) {
            this.lldpLocalInterface = lldpLocalInterface;
        }

        public String getLldpLocalPortId() {
            return lldpLocalPortId;
        }

        public void setLldpLocalPortId(String lldpLocalPortId) {
            this.lldpLocalPortId = lldpLocalPortId;
        }

        public String getLldpRemoteChassisIdSubtype() {
            return lldpRemoteChassisIdSubtype;
        }

        public void setLldpRemoteChassisIdSubtype(String lldpRemoteChassisIdSubtype) {
            this.lldpRemoteChassisIdSubtype = lldpRemoteChassisIdSubtype;
        }

        public String getLldpRemoteChassisId() {
            return lldpRemoteChassisId;
        }

        public void setLldpRemoteChassisId(String lldpRemoteChassisId) {
            this.lldpRemoteChassisId = lldpRemoteChassisId;
        }

        public String getLldpRemotePortDescription() {
            return lldpRemotePortDescription;
        }

        public void setLldpRemotePortDescription(String lldpRemotePortDescription) {
            this.lldpRemotePortDescription = lldpRemotePortDescription;
        }

        public String getLldpRemotePortId() {
            return lldpRemotePortId;
        }

        public void setLldpRemotePortId(String lldpRemotePortId) {
            this.lldpRemotePortId = lldpRemotePortId;
        }

        public String getLldpRemoteSystemName() {
            return lldpRemoteSystemName;
        }

        public void setLldpRemoteSystemName(String lldpRemoteSystemName) {
            this.lldpRemoteSystemName = lldpRemoteSystemName;
        }
    }
}
