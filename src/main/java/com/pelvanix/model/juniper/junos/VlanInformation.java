package com.pelvanix.model.juniper.junos;

import java.util.ArrayList;
import java.util.List;

/**
 * The "vlan-information" element of the Junos "show vlans" output (Junos before 15): one "vlan"
 * element per VLAN. Fields are named after the XML elements they are read from.
 */
public class VlanInformation {

    private List<Vlan> vlan = new ArrayList<>();

    public List<Vlan> getVlan() {
        return vlan;
    }

    public void setVlan(List<Vlan> vlan) {
        this.vlan = vlan;
    }

    /** One "vlan" element: its name, tag and member interfaces. */
    public static class Vlan {

        private String vlanName;

        /** The VLAN tag, e.g. "100". */
        private String vlanTag;

        private VlanDetail vlanDetail;

        public String getVlanName() {
            return vlanName;
        }

        public void setVlanName(String vlanName) {
            this.vlanName = vlanName;
        }

        public String getVlanTag() {
            return vlanTag;
        }

        public void setVlanTag(String vlanTag) {
            this.vlanTag = vlanTag;
        }

        public VlanDetail getVlanDetail() {
            return vlanDetail;
        }

        public void setVlanDetail(VlanDetail vlanDetail) {
            this.vlanDetail = vlanDetail;
        }

    /** The "vlan-detail" of the VLAN. */
    public static class VlanDetail {

        private VlanMemberList vlanMemberList;

        public VlanMemberList getVlanMemberList() {
            return vlanMemberList;
        }

        public void setVlanMemberList(VlanMemberList vlanMemberList) {
            this.vlanMemberList = vlanMemberList;
        }

        /** The "vlan-member-list" of the VLAN. */
        public static class VlanMemberList {

            private List<VlanMember> vlanMember = new ArrayList<>();

            public List<VlanMember> getVlanMember() {
                return vlanMember;
            }

            public void setVlanMember(List<VlanMember> vlanMember) {
                this.vlanMember = vlanMember;
            }

            /** A "vlan-member" of the VLAN. */
            public static class VlanMember {

                /** The member interface, e.g. "ge-0/0/1.0*" ("*" marks an active one). */
                private String vlanMemberInterface;

                public String getVlanMemberInterface() {
                    return vlanMemberInterface;
                }

                public void setVlanMemberInterface(String vlanMemberInterface) {
                    this.vlanMemberInterface = vlanMemberInterface;
                }
            }
        }
    }
    }
}
