/*
 * Assigns VLAN memberships to existing switch ports from the vendor object's VLAN brief XML. A
 * first pass reads every VLAN row, converts its id, maps it through the bridging service for the
 * manager, and collects, per port guid, the set of VLAN ids that list that port. A second pass
 * loads each collected port, replaces its VLAN list with one single-id range per collected id,
 * derives the access VLAN from the port mode, and stores it. Ports not found in the session are
 * skipped; empty content returns quietly, while content with no VLAN rows is logged as an error.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLStaxUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.n5k.VlanBrief;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VlanMapper extends CiscoN5KEntityMapper<N5KEntity> {

    public VlanMapper(N5KEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {

        try {
            String content = coreObj.getVendorObject().getEntityData();
            if (NullOrEmpty.isTrue(content)) {
                return;
            }

            logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                    coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), coreObj.getVendorObject().getEntityType());

            // Maps port guid to bridged VLAN ids; the set collapses a VLAN that lists the same
            // port twice into one entry.
            Map<String, Set<Integer>> portVlanMap = new HashMap<>();

            List<String> vlanRows = XMLStaxUtils.extractAsString(content, "rpc-reply/data/show/vlan/*/*/*/ROW_vlanbrief/");

            if (vlanRows.isEmpty()) {

                logger.error("Failed to parse vlans :: {}", content);
                return;
            }

            for (String vlanRow : vlanRows) {
                String vlanid = XMLStaxUtils.evalFirst(vlanRow,"ROW_vlanbrief", "vlanshowbr-vlanid");
                // Each ifidx value may name one or more ports, which CiscoUtils.getPortKeys
                // expands below.
                List<String> ifsList = XMLStaxUtils.eval(vlanRow, "ROW_vlanbrief/vlanshowplist-ifidx");

                int origVlanId = extractVlanId(vlanid);
                int vlanId = VlanBridgingService.getBridgedVlan(origVlanId, coreObj.getVendorObject().getManagerId());

                logger.info("Processing Vlan {} ", vlanId + " > " + Integer.MAX_VALUE);

                for (String ifs : ifsList) {
                    logger.debug("IFS {} VLAN {} ", ifs, vlanId);
                    Set<String> portKeys = CiscoUtils.getPortKeys(ifs);
                    for (String portKey : portKeys) {
                        String portGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), portKey);
                        logger.debug("Port {} VLAN {} ", portGuid, vlanId);

                        // The set is created the first time a port is seen, so every key in the
                        // map holds at least one id.
                        Set<Integer> vlanIds = portVlanMap.get(portGuid);
                        if (vlanIds == null) {
                            vlanIds = new HashSet<>();
                            portVlanMap.put(portGuid, vlanIds);
                        }

                        vlanIds.add(vlanId);
                    }
                }
            }

            logger.info("Vlans {}", vlanRows.size());

            // Iteration follows HashMap order, so ports are stored in no fixed order.
            for (String portGuid : portVlanMap.keySet()) {
                logger.info("Processing SP {} ", portGuid);
                SwitchPort switchPort = (SwitchPort) sessionUtils.get(customerId, portGuid, ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();

                if (switchPort != null) {
                    // Clearing first makes the stored list exactly the VLANs from this reply,
                    // replacing earlier ones rather than merging with them.
                    switchPort.setVlans(Sets.<Vlan>newHashSet());
                    Set<Integer> vlanIds = portVlanMap.get(portGuid);

                    logger.info("SwitchPort {} updating VLANs {}", portGuid, vlanIds);
                    SwitchPort sp = switchPort;
                    for (int vlanId : vlanIds) {
                        Vlan v = new Vlan();
                        // Each id becomes a range whose start and end are equal, e.g. VLAN 10
                        // gives start 10 and end 10.
                        v.setStart(vlanId);
                        v.setEnd(vlanId);
                        sp.addVlan(v);
                    }
                    setAccessVlan(sp);

                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
                }
            }

        } catch (Exception e) {
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
                    VlanBrief.class, SwitchPort.ENTITY_TYPE);
            logger.error(msg);
            // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones
            // in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Parses the id as a long; values up to 4096 are returned unchanged, so "100" gives 100, while
     * any larger value is passed to CommonUtils.convertVlanIdInLittleEndianToIntValue and its
     * result returned. A non-numeric string throws NumberFormatException, which map's catch
     * rethrows.
     */
    private int extractVlanId(String vlanId) {
        Long l = Long.parseLong(vlanId);
        int swapped ;
        if (l > 4096) {
            swapped = CommonUtils.convertVlanIdInLittleEndianToIntValue(l);
        } else {
            swapped = l.intValue();
        }

        logger.info("Original Vlan id {} long {} swapped {}", vlanId, l, swapped);

        return swapped;
    }


    /**
     * Sets the access VLAN only for an access-mode port holding exactly one VLAN; an access port
     * with any other count gets null plus an error log, and every non-access port gets null, so a
     * previous access VLAN is always cleared in those cases.
     */
    private void setAccessVlan(SwitchPort sp) {
        if (SwitchPortMode.ACCESS.equals(sp.getMode())) {
            if (sp.getVlans().size() == 1) {
                sp.setAccessVlan(sp.getVlans().iterator().next());
            } else {
                sp.setAccessVlan(null);
                logger.error("More than 1 vlans set on access port {}, vlans {}", sp.getModelKey(), sp.getVlans());
            }
        } else {
            sp.setAccessVlan(null);
        }
    }
}
