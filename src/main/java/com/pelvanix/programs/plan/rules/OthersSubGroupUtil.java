/*
 * Describes and rebuilds "Others" subgroups, each defined by a parent group id, a peer group model
 * key and a protocol/port pair held in GroupInfo. addGroupInfoProps writes a GroupInfo into a
 * group's PropertyBag under the PROP_ keys. getGroupInfo, getPortRange and getOthersSubGroupName
 * read those same keys back, so a group must be stamped before any of them runs. The port is a
 * single packed long that ByteUtils splits into a start and an end.
 */
package com.pelvanix.programs.plan.rules;

import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.model.core.PortRange;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.Protocol;
import com.pelvanix.plan2.Group;
import com.pelvanix.programs.plan.PlanUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.flowstore.PortProtocolPair;
import com.pelvanix.storage.utils.ConfigStoreUtils;

/**
 * Utility to help create "Others" subgroups.
 */
public class OthersSubGroupUtil {
    /**
     * Formats parent, peer name, protocol and port text; for example, parts A, B, P and 8000-8080
     * give A_B_P_p8000-8080.
     */
    private static final String NAME_FORMAT = "%s_%s_%s_p%s";
    public static final String PROP_IS_OTHERS_SUBGROUP = "OTHERS_SUB_GROUP";
    public static final String PROP_OTHERS_PARENT_GROUP_ID = "OTHERS_PARENT_GROUP_ID";
    public static final String PROP_PEER_GROUP_MK = "OTHERS_PEER_GROUP_MK";
    public static final String PROP_PROTOCOL_VALUE = "OTHERS_PROTOCOL";
    public static final String PROP_PORT_VALUE = "OTHERS_PORT";


    public static String getOthersSubGroupId(GroupInfo groupInfo) {
        return  groupInfo.parentGroupId + "@@" + groupInfo.peerGroupMk + "@@" +
                groupInfo.portProtocolPair.getLeft() + "@@" + groupInfo.portProtocolPair.getRight();
    }

    public static GroupInfo createOthersSubGroupInfo(String parentGroupId, String peerGroupMk,
                                                     PortProtocolPair portProtocolPair) {
        return new GroupInfo(parentGroupId, peerGroupMk, portProtocolPair);
    }

    /**
     * Decodes the packed value before formatting, so names show port numbers rather than the long.
     */
    private static String getPortString(long packedPortValue) {
        PortRange portRange = getPortRange(packedPortValue);

        return getPortString(portRange.getStart(), portRange.getEnd());
    }

    private static PortRange getPortRange(long packedPortValue) {
        int portStart = ByteUtils.getLeftInt(packedPortValue);
        int portEnd = ByteUtils.getRightInt(packedPortValue);

        return new PortRange(portStart, portEnd);
    }

    private static String getPortString(int portStart, int portEnd) {
        // A single port prints alone, such as 443; a range prints start-end, such as 8000-8080.
        return (portStart == portEnd) ? Integer.toString(portStart) : portStart + "-" + portEnd;
    }

    public static boolean shouldCreateOthersSubGroup(PropertyBag othersGroupPropertyBag) {
        // Others whose parent group is the Internet get no subgroups
        return !othersGroupPropertyBag.hasPropertyValue("PARENT_GROUP_ID", "Internet");
    }

    public static void addGroupInfoProps(PropertyBag propertyBag, GroupInfo groupInfo) {
        propertyBag.setProperty(PROP_IS_OTHERS_SUBGROUP, true);
        propertyBag.setProperty(PROP_OTHERS_PARENT_GROUP_ID, groupInfo.parentGroupId);
        propertyBag.setProperty(PROP_PEER_GROUP_MK, groupInfo.peerGroupMk);
        // Protocol and port are stored as separate properties so getGroupInfo can cast them back
        // to Protocol and Long.
        propertyBag.setProperty(PROP_PROTOCOL_VALUE, groupInfo.getPortProtocolPair().getLeft());
        propertyBag.setProperty(PROP_PORT_VALUE, groupInfo.getPortProtocolPair().getRight());
    }

    public static boolean isOthersSubGroup(Group group) {
        // Only groups stamped by addGroupInfoProps carry this flag set to true.
        return group.propertyBag.hasPropertyValue(PROP_IS_OTHERS_SUBGROUP, true);
    }

    /**
     * The port property must be present as a Long; a group never passed through addGroupInfoProps
     * fails at the cast or the unboxing.
     */
    public static PortRange getPortRange(Group group) {
        return getPortRange(
                (Long)group.propertyBag.getProperty(PROP_PORT_VALUE)
        );
    }

    public static String getOthersSubGroupName(Group group, ConfigStore configStore) throws Exception {
        GroupInfo groupInfo = getGroupInfo(group);
        // Blocks on the async lookup of the peer group's name at the current clock time; a failed
        // lookup surfaces as the thrown exception.
        String peerGroupName = ConfigStoreUtils.retrieveNameAsync(configStore, ModelKey.create(groupInfo.peerGroupMk), Clock.instance().getCurrentTimeMillis()).get();

        return String.format(NAME_FORMAT,
                PlanUtils.nameWithoutIDSeparator(groupInfo.getParentGroupId()),
                peerGroupName,
                groupInfo.portProtocolPair.getLeft(),
                getPortString(groupInfo.portProtocolPair.getRight())
        );
    }

    /**
     * Reverses addGroupInfoProps, reading the same keys with protocol and port in the same
     * left-right order.
     */
    public static GroupInfo getGroupInfo(Group group) {
        return new GroupInfo(
                (String)group.propertyBag.getProperty(PROP_OTHERS_PARENT_GROUP_ID),
                (String)group.propertyBag.getProperty(PROP_PEER_GROUP_MK),
                PortProtocolPair.of(
                        (Protocol)group.propertyBag.getProperty(PROP_PROTOCOL_VALUE), (Long)group.propertyBag.getProperty(PROP_PORT_VALUE))
        );
    }

    /**
     * Immutable holder of the three parts that define one subgroup.
     */
    public static final class GroupInfo {
        private final String parentGroupId;
        private final String peerGroupMk;
        private final PortProtocolPair portProtocolPair;

        public GroupInfo(String parentGroupId, String peerGroupMk, PortProtocolPair portProtocolPair) {
            this.parentGroupId = parentGroupId;
            this.peerGroupMk = peerGroupMk;
            this.portProtocolPair = portProtocolPair;
        }

        public String getParentGroupId() {
            return parentGroupId;
        }

        public String getPeerGroupMk() {
            return peerGroupMk;
        }

        public PortProtocolPair getPortProtocolPair() {
            return portProtocolPair;
        }
    }
}
