/*
 * Mirrors the Junos MAC table of releases before 15 as nested beans. The root holds one table, the
 * table holds a list of entries, and each entry holds its VLAN, address, type and a holder for its
 * interface. Values stay strings as read and nothing is parsed or checked. Every getter returns
 * its field itself, so a list handed out is live and edits to it change the object.
 */
package com.pelvanix.model.juniper.junos;

import java.util.ArrayList;
import java.util.List;

/**
 * The "ethernet-switching-table-information" element of the Junos "show ethernet-switching table"
 * output (Junos before 15). Fields are named after the XML elements they are read from.
 */
public class EthernetSwitchingTableInformation {

    /**
     * Null until set, so a reader must check it before walking down to the entries.
     */
    private EthernetSwitchingTable ethernetSwitchingTable;

    public EthernetSwitchingTable getEthernetSwitchingTable() {
        return ethernetSwitchingTable;
    }

    public void setEthernetSwitchingTable(EthernetSwitchingTable ethernetSwitchingTable) {
        this.ethernetSwitchingTable = ethernetSwitchingTable;
    }

    /** The "ethernet-switching-table" element. */
    public static class EthernetSwitchingTable {

        /**
         * Starts empty, so a table with no mac-table-entry elements gives an empty list rather
         * than null, unless null is passed to the setter.
         */
        private List<MacTableEntry> macTableEntry = new ArrayList<>();

        public List<MacTableEntry> getMacTableEntry() {
            return macTableEntry;
        }

        public void setMacTableEntry(List<MacTableEntry> macTableEntry) {
            this.macTableEntry = macTableEntry;
        }

        /** One "mac-table-entry". */
        public static class MacTableEntry {

            /** The VLAN name. */
            private String macVlan;

            /** The VLAN tag, e.g. "100". */
            private String macVlanTag;

            /**
             * The address is kept as the device wrote it; no case or separator form is enforced.
             */
            private String macAddress;

            /** e.g. "Learn", "Static" or "Flood". */
            private String macType;

            /**
             * This is a holder object, not a string, which matches the nesting of the elements. It
             * is null when the entry carries no list.
             */
            private MacInterfacesList macInterfacesList;

            public String getMacVlan() {
                return macVlan;
            }

            public void setMacVlan(String macVlan) {
                this.macVlan = macVlan;
            }

            public String getMacVlanTag() {
                return macVlanTag;
            }

            public void setMacVlanTag(String macVlanTag) {
                this.macVlanTag = macVlanTag;
            }

            public String getMacAddress() {
                return macAddress;
            }

            public void setMacAddress(String macAddress) {
                this.macAddress = macAddress;
            }

            public String getMacType() {
                return macType;
            }

            public void setMacType(String macType) {
                this.macType = macType;
            }

            public MacInterfacesList getMacInterfacesList() {
                return macInterfacesList;
            }

            public void setMacInterfacesList(MacInterfacesList macInterfacesList) {
                this.macInterfacesList = macInterfacesList;
            }

            /** The "mac-interfaces-list" of the entry. */
            public static class MacInterfacesList {

                /** The interface the MAC address was learnt on. */
                private String macInterfaces;

                /**
                 * Holds a single string, kept exactly as read.
                 */
                public String getMacInterfaces() {
                    return macInterfaces;
                }

                public void setMacInterfaces(String macInterfaces) {
                    this.macInterfaces = macInterfaces;
                }
            }
        }
    }
}
