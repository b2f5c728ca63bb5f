/*
 * Mirrors the Junos MAC table of release 15 and later as nested beans. The root is a list of
 * per-VLAN groups; each group has its routing instance and a list of MAC entries. Each entry
 * carries a VLAN name and tag, an address, flags, a logical interface and an active source. Its
 * shape differs from EthernetSwitchingTableInformation: here the interface is a plain string,
 * while there it sits inside a mac-interfaces-list holder. Every value stays an unparsed string.
 */
package com.pelvanix.model.juniper.junos;

import java.util.ArrayList;
import java.util.List;

/**
 * The "l2ng-l2ald-rtb-macdb" element of the Junos "show ethernet-switching table" output (Junos 15
 * and later). Fields are named after the XML elements they are read from.
 */
public class L2NgL2AldRtbMacdb {

    /**
     * Starts empty, so output with no VLAN groups yields an empty list, not null, unless the
     * setter is given null.
     */
    private List<L2NgL2AldMacEntryVlan> l2NgL2AldMacEntryVlan = new ArrayList<>();

    public List<L2NgL2AldMacEntryVlan> getL2NgL2AldMacEntryVlan() {
        return l2NgL2AldMacEntryVlan;
    }

    public void setL2NgL2AldMacEntryVlan(List<L2NgL2AldMacEntryVlan> l2NgL2AldMacEntryVlan) {
        this.l2NgL2AldMacEntryVlan = l2NgL2AldMacEntryVlan;
    }

    /** The "l2ng-l2ald-mac-entry-vlan" element of one VLAN. */
    public static class L2NgL2AldMacEntryVlan {

        /**
         * The routing instance is kept on the group, not on each entry. A reader that needs an
         * entry's instance takes it from the enclosing group.
         */
        private String l2NgL2MacRoutingInstance;

        /**
         * Starts empty, so a group without entries gives an empty list.
         */
        private List<L2NgMacEntry> l2NgMacEntry = new ArrayList<>();

        public String getL2NgL2MacRoutingInstance() {
            return l2NgL2MacRoutingInstance;
        }

        public void setL2NgL2MacRoutingInstance(String l2NgL2MacRoutingInstance) {
            this.l2NgL2MacRoutingInstance = l2NgL2MacRoutingInstance;
        }

        /**
         * Returns the live list, so adding to it changes the group.
         */
        public List<L2NgMacEntry> getL2NgMacEntry() {
            return l2NgMacEntry;
        }

        public void setL2NgMacEntry(List<L2NgMacEntry> l2NgMacEntry) {
            this.l2NgMacEntry = l2NgMacEntry;
        }

        /** One "l2ng-mac-entry". */
        public static class L2NgMacEntry {

            /**
             * Each entry names its VLAN as well as carrying the tag in macVlanTag; both stay
             * strings as read.
             */
            private String l2NgL2MacVlanName;

            /** The VLAN tag, e.g. "100". */
            private String macVlanTag;

            private String l2NgL2MacAddress;

            /**
             * The flags come as one unparsed string; splitting or reading them is left to the
             * caller.
             */
            private String l2NgL2MacFlags;

            /** The interface the MAC address was learnt on. */
            private String l2NgL2MacLogicalInterface;

            /** The source the address is active on, e.g. a remote VTEP. */
            private String l2NgL2ActiveSource;

            /**
             * Returns null when the element was absent.
             */
            public String getL2NgL2MacVlanName() {
                return l2NgL2MacVlanName;
            }

            public void setL2NgL2MacVlanName(String l2NgL2MacVlanName) {
                this.l2NgL2MacVlanName = l2NgL2MacVlanName;
            }

            public String getMacVlanTag() {
                return macVlanTag;
            }

            public void setMacVlanTag(String macVlanTag) {
                this.macVlanTag = macVlanTag;
            }

            public String getL2NgL2MacAddress() {
                return l2NgL2MacAddress;
            }

            public void setL2NgL2MacAddress(String l2NgL2MacAddress) {
                this.l2NgL2MacAddress = l2NgL2MacAddress;
            }

            public String getL2NgL2MacFlags() {
                return l2NgL2MacFlags;
            }

            public void setL2NgL2MacFlags(String l2NgL2MacFlags) {
                this.l2NgL2MacFlags = l2NgL2MacFlags;
            }

            public String getL2NgL2MacLogicalInterface() {
                return l2NgL2MacLogicalInterface;
            }

            public void setL2NgL2MacLogicalInterface(String l2NgL2MacLogicalInterface) {
                this.l2NgL2MacLogicalInterface = l2NgL2MacLogicalInterface;
            }

            public String getL2NgL2ActiveSource() {
                return l2NgL2ActiveSource;
            }

            public void setL2NgL2ActiveSource(String l2NgL2ActiveSource) {
                this.l2NgL2ActiveSource = l2NgL2ActiveSource;
            }
        }
    }
}
