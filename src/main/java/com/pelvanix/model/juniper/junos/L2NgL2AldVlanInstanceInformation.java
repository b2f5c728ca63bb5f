package com.pelvanix.model.juniper.junos;

import java.util.ArrayList;
import java.util.List;

/**
 * The "l2ng-l2ald-vlan-instance-information" element of the Junos "show vlans" output (Junos 15
 * and later): one group per VLAN, each with the interfaces that are members of it. Fields are
 * named after the XML elements they are read from.
 */
public class L2NgL2AldVlanInstanceInformation {

    private List<L2NgL2AldVlanInstanceGroup> l2NgL2AldVlanInstanceGroup = new ArrayList<>();

    public List<L2NgL2AldVlanInstanceGroup> getL2NgL2AldVlanInstanceGroup() {
        return l2NgL2AldVlanInstanceGroup;
    }

    public void setL2NgL2AldVlanInstanceGroup(List<L2NgL2AldVlanInstanceGroup> l2NgL2AldVlanInstanceGroup) {
        this.l2NgL2AldVlanInstanceGroup = l2NgL2AldVlanInstanceGroup;
    }

    /**
     * One VLAN ("l2ng-l2ald-vlan-instance-group"): its tag and its member interfaces.
     */
    public static class L2NgL2AldVlanInstanceGroup {

        /** The VLAN tag, e.g. "100". */
        private String l2NgL2RtbVlanTag;
        private List<L2NgL2RtbVlanMember> l2NgL2RtbVlanMember = new ArrayList<>();

        public String getL2NgL2RtbVlanTag() {
            return l2NgL2RtbVlanTag;
        }

        public void setL2NgL2RtbVlanTag(String l2NgL2RtbVlanTag) {
            this.l2NgL2RtbVlanTag = l2NgL2RtbVlanTag;
        }

        public List<L2NgL2RtbVlanMember> getL2NgL2RtbVlanMember() {
            return l2NgL2RtbVlanMember;
        }

        public void setL2NgL2RtbVlanMember(List<L2NgL2RtbVlanMember> l2NgL2RtbVlanMember) {
            this.l2NgL2RtbVlanMember = l2NgL2RtbVlanMember;
        }

        /**
         * A member interface of the VLAN ("l2ng-l2rtb-vlan-member"); a trailing "*" on the
         * interface name marks an active interface.
         */
        public static class L2NgL2RtbVlanMember {

            /** The interface, e.g. "ge-0/0/1.0*". */
            private String l2NgL2RtbVlanMemberInterface;

            public String getL2NgL2RtbVlanMemberInterface() {
                return l2NgL2RtbVlanMemberInterface;
            }

            public void setL2NgL2RtbVlanMemberInterface(String l2NgL2RtbVlanMemberInterface) {
                this.l2NgL2RtbVlanMemberInterface = l2NgL2RtbVlanMemberInterface;
            }
        }
    }
}
