/*
 * Static helpers shared by the switch entity mappers: one spots separator lines in tabular device
 * output, and the other sets a routed port's mode from its subinterfaces.
 * updateRoutedPortTrunkMode reads each subinterface's name from the session, finds the matching
 * switch port, and sets the parent's mode from that port's VLAN data. It only changes the given
 * SwitchPort object and stores nothing itself.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util methods for the mappers
 *
 */
public class MapperUtils
{

    public static final Logger logger = LoggerFactory.getLogger(MapperUtils.class);

    /**
     *  Checks if the line is a separator line...
     *  An separator line: a line with empty text or having a pattern of -------- or =========
     */
    public static boolean isSeparatorLine(String LINE)
    {
        // For example "----  ====" and "" both reduce to empty and count as separators, while
        // "Vlan --" leaves "Vlan" and does not.
        String temp = LINE.replaceAll("-", "").replaceAll("=", "").trim();
        return temp.isEmpty();
    }

    public static void updateRoutedPortTrunkMode(SwitchPort sp, int customerId, String managerId,
            IReadSession session, SessionUtils sessionUtils) {
        try {
            // Subinterfaces are visited in the order of the reference collection; the first one
            // with VLAN data decides the mode.
            for (Reference subInterfaceRef : sp.getSubInterfaces()) {
                String riName = (String) session.retrieve(subInterfaceRef.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                // A null or empty name is only logged, and the loop moves on to the next
                // subinterface.
                if (NullOrEmpty.isFalse(riName)) {
                    String subInterfacePortId = CiscoUtils.getCiscoCatalystPortEntityId(riName);
                    String subInterfacePortGuid = CiscoUtils.getObjectGuid(managerId, subInterfacePortId);
                    ObjectType ot = ObjectType.SWITCH_PORT;
                    // A port-channel name is looked up as a bundled switch port, as in the VLAN
                    // mappers.
                    if (CiscoUtils.isCiscoPortChannelPort(riName)) {
                        ot = ObjectType.BUNDLED_SWITCH_PORT;
                    }
                    SwitchPort subInterfaceSP = (SwitchPort) sessionUtils
                            .get(customerId, subInterfacePortGuid, ot, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (null != subInterfaceSP) {
                        // A subinterface with no native VLAN and no VLANs marks the parent OTHER
                        // but keeps looking; a later one with VLAN data still switches it to
                        // TRUNK.
                        if (null == subInterfaceSP.getNativeVlan() && !NullOrEmpty.isFalse(subInterfaceSP.getVlans())) {
                            sp.setMode(SwitchPortMode.OTHER);
                            continue;
                        } else {
                            sp.setMode(SwitchPortMode.TRUNK);
                            // TRUNK is final: the loop stops, so later subinterfaces cannot reset
                            // the mode to OTHER.
                            break;
                        }
                    } else {
                        // If no subinterface port is found, the parent's mode is left as it was.
                        logger.error ("switch port not created yet {}", subInterfacePortGuid);
                    }
                } else {
                    logger.error("Router interface {} not created yet for switch port {}", subInterfaceRef.getModelKey(), sp.getModelKey());
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so the caller continues with whatever mode was
            // set before the failure.
            CommonUtils.logException(logger, ex, String.format("Exception while updating trunk mode for switch port %s", sp.getName()));
        }
    }

}
