/*
 * Maps the VLAN brief table read from a fabric interconnect onto the VLAN lists of the stored
 * switch ports and port channels of that interconnect. map() parses each VLAN row, turns it into a
 * bridged VLAN id paired with its interface list, and then inverts that into two maps keyed by
 * port key and by port-channel key. Each key is resolved to a stored port by building its guid
 * from a template, and the port's VLANs are replaced and stored. The keys of all ports written are
 * gathered in one set, and only after both loops does unsetVlansInOtherPorts clear the VLANs of
 * every other port the interconnect references.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLStaxUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.CiscoFabricInterconnectDevice;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.n5k.VlanBrief;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.ISession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CiscoFIVlanMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

    /**
     * Filled in order with the interconnect id, the slot and the port taken from a two-part port
     * key.
     */
    public static String SWITCH_PORT_GUID_TEMPLATE = "sys/switch-%s/slot-%s/switch-ether/port-%s";
    /**
     * Filled in order with the interconnect id and the port-channel key.
     */
    public static String UPLINK_PORT_CHANNEL_GUID_TEMPLATE = "fabric/lan/%s/pc-%s";

    public CiscoFIVlanMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        // The same vendor object is read again below with an inline cast. The hostname form of its
        // manager id goes into the port guids, while the raw manager id is used for VLAN bridging
        // and for the interconnect guid.
        UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(((UCSEntity) coreObj.getVendorObject()).getManagerId());
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                    coreObj.getObjectGuid(), coreObj.getEntityType(), ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
                    vendorObject.getEntityType());
        try {
            String content = vendorObject.getEntityData();

            // Empty or null entity data ends the mapping before any port is touched, so no VLANs
            // are cleared either.
            if (NullOrEmpty.isTrue(content)) {
                logger.error("Skipping as Invalid content received : {}", content);
                return;
            }
            String fiId = vendorObject.getEntityId();

            List<String> vlanRows = XMLStaxUtils.extractAsString(content, "rpc-reply/data/show/vlan/*/*/*/ROW_vlanbrief/");
            // No rows also returns early, which leaves every port's stored VLANs as they were
            // rather than clearing them all.
            if (vlanRows.isEmpty()) {
                logger.error("Failed to parse vlans :: {}", content);
                return;
            }
            logger.info("Vlans {}", vlanRows.size());
            Map<Integer, List<String>> vlanIfListMap = new HashMap<>();
            for (String vlanRow : vlanRows) {
                String vlanid = XMLStaxUtils.evalFirst(vlanRow, "ROW_vlanbrief", "vlanshowbr-vlanid");
                List<String> ifsList = XMLStaxUtils.eval(vlanRow, "ROW_vlanbrief/vlanshowplist-ifidx");
                // The id in the row is first converted by ProgramUtils, then passed through
                // VlanBridgingService with the raw manager id, and the result is the key. If two
                // rows give the same key, put keeps only the later interface list.
                int origVlanId = ProgramUtils.extractVlanId(vlanid);
                int vlanId = VlanBridgingService.getBridgedVlan(origVlanId, ((UCSEntity) coreObj.getVendorObject()).getManagerId());
                vlanIfListMap.put(vlanId, ifsList);
            }

            // The same VLAN-to-interface map is inverted twice: once with keys for ethernet ports
            // and once with keys for port channels.
            Map<String, Set<Integer>> portVlanMap = getPortKeyToVlanMap(vlanIfListMap);
            Map<String, Set<Integer>> portChannelVlanMap = getPortChannelKeyToVlanMap(vlanIfListMap);
            // Shared by both loops below. A port is added only if it was found and stored, so any
            // port whose guid does not resolve stays out of the set.
            Set<ModelKey> portsProcessed = new HashSet<>();

            for (String portKey : portVlanMap.keySet()) {
                processEthernetPort(managerId, fiId, portVlanMap, portsProcessed, portKey);
            }

            for (String pcKey : portChannelVlanMap.keySet()) {
                processPortChannel(managerId, fiId, portChannelVlanMap, portsProcessed, pcKey);
            }

            logger.info("Port processed for vlan {}", portsProcessed);

            // This has to run after both loops, because any referenced port that is missing from
            // portsProcessed at this point loses its VLANs.
            unsetVlansInOtherPorts(fiId, portsProcessed);

        } catch (Exception e) {
            // Any failure is logged with the vendor and canonical types and then rethrown.
            // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones in
            // a RuntimeException.
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]", VlanBrief.class,
                                       SwitchPort.ENTITY_TYPE);
            logger.error(msg);
            throw Throwables.propagate(e);
        }
    }

    private void unsetVlansInOtherPorts(String fiId, Set<ModelKey> portsProcessed) throws Exception {
        String fiGuid = CiscoUtils.getObjectGuid(((UCSEntity) coreObj.getVendorObject()).getManagerId(),
                                                 CiscoUtils.getFabricInterconnectId(fiId));
        // The interconnect is looked up by its guid. When nothing is found, no port is cleared and
        // only an error is logged.
        CiscoFabricInterconnectDevice fi = (CiscoFabricInterconnectDevice) sessionUtils.get(customerId, fiGuid,
                                                                                            ObjectType.CISCO_FABRICINTERCONNECT_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (fi != null) {
            Set<Reference> ports = fi.getSwitchPorts();
            for (Reference portRef : ports) {
                ModelKey portMK = portRef.getModelKey();
                if (portsProcessed.contains(portMK))
                    continue;
                // A reference whose type is SWITCH_PORT is loaded as a SwitchPort. Every other
                // reference type is cast to BundledSwitchPort.
                if (portMK.getObjectType() == ObjectType.SWITCH_PORT.getNumber()) {
                    SwitchPort sp = (SwitchPort) session.get(portMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (sp != null) {
                        unsetVlans(sp);
                    }
                } else {
                    BundledSwitchPort sp = (BundledSwitchPort) session.get(portMK, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (sp != null)
                        unsetVlans(sp);
                }

            }
        } else {
            logger.error("FI {} not found", fiGuid);
        }

    }

    private void unsetVlans(SwitchPort switchPort) throws Exception {
        // A store happens only when the port has VLANs to remove, so ports that are already empty
        // are not written again.
        if (!switchPort.getVlans().isEmpty()) {
            switchPort.setVlans(null);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), switchPort, debugContext);
        }
    }

    private void processPortChannel(String managerId, String fiId, Map<String, Set<Integer>> portVlanMap,
            Set<ModelKey> portsProcessed, String portKey) throws Exception {
        // The guid is built from the template with the interconnect id and the channel key.
        String pcGuid = CiscoUtils.getObjectGuid(managerId, String.format(UPLINK_PORT_CHANNEL_GUID_TEMPLATE, fiId, portKey));
        Long pcObjectId = (Long) session.getConfigStore().getObjectId(customerId, pcGuid).get();
        // An unknown guid is only logged. The channel is left out of portsProcessed, so it is
        // cleared later if the interconnect references it.
        if (pcObjectId == null) {
            logger.warn("No PortChannel exists for guid {} ", pcGuid);
        } else {
            ModelKey pcModelKey = ModelKey.create(customerId, ObjectType.BUNDLED_SWITCH_PORT.getNumber(), pcObjectId);
            BundledSwitchPort sp = (BundledSwitchPort) session.get(pcModelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (sp != null) {
                portsProcessed.add(pcModelKey);
                setVlans(portVlanMap.get(portKey), sp);
            }

        }
    }

    private void processEthernetPort(String managerId, String fiId, Map<String, Set<Integer>> portVlanMap,
            Set<ModelKey> portsProcessed, String portKey) throws Exception {
        // The key must have exactly two parts, slot and port. For example, "1/5" gives slot 1 and
        // port 5, so the entity id is sys/switch-<fiId>/slot-1/switch-ether/port-5. A key such as
        // "1/5/2" has three parts and is skipped.
        String[] tempParts = portKey.split("/");
        if (tempParts.length != 2) {
            logger.info("Unsupported port {} on switch {}", portKey, fiId);
            return;
        }
        String slot = tempParts[0];
        String port = tempParts[1];
        String entityId = String.format(SWITCH_PORT_GUID_TEMPLATE, fiId, slot, port);
        String switchPortGuid = CiscoUtils.getObjectGuid(managerId, entityId);
        Long portId = (Long) session.getConfigStore().getObjectId(customerId, switchPortGuid).get();
        // An unknown guid is only logged, and the port is not added to portsProcessed.
        if (portId == null) {
            logger.error("No Port found with guid {}", switchPortGuid);
        } else {
            ModelKey spMK = ModelKey.create(customerId, ObjectType.SWITCH_PORT.getNumber(), portId);
            SwitchPort sp = (SwitchPort) session.get(spMK, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (sp != null) {
                portsProcessed.add(spMK);
                setVlans(portVlanMap.get(portKey), sp);
            }

        }
    }

    /**
     * The port's VLANs are replaced rather than merged. The list is cleared first, then each id is
     * added as its own single-id range. For example, {10, 20} becomes two ranges, 10-10 and 20-20,
     * and nothing is merged into a span. The set is never null here, because every key the callers
     * pass comes from the map that holds it.
     */
    private void setVlans(Set<Integer> vlans, SwitchPort sp) throws Exception {

        sp.setVlans(null);
        for (int vlanId : vlans) {
            Vlan v = new Vlan();
            v.setStart(vlanId);
            v.setEnd(vlanId);
            sp.addVlan(v);
        }
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
    }

    /**
     * The VLAN-to-interface lists are inverted into a map from port key to VLAN ids. For example,
     * if VLAN 10 lists an interface for which CiscoUtils.getPortKeys gives {"1/5"}, and VLAN 20
     * gives the same key, the result is {"1/5": {10, 20}}. Because the values are sets, the same
     * VLAN reached through two interfaces is counted once.
     */
    private Map<String, Set<Integer>> getPortKeyToVlanMap(Map<Integer, List<String>> vlanMap) throws Exception {

        Map<String, Set<Integer>> portVlanMap = new HashMap<>();
        for (Integer vlanId : vlanMap.keySet()) {
            logger.info("Processing Vlan {} ", vlanId);
            for (String ifs : vlanMap.get(vlanId)) {
                logger.debug("IFS {} VLAN {} ", ifs, vlanId);
                Set<String> portKeys = CiscoUtils.getPortKeys(ifs);
                for (String portKey : portKeys) {
                    Set<Integer> vlanIds = portVlanMap.get(portKey);
                    if (vlanIds == null) {
                        vlanIds = new HashSet<>();
                        portVlanMap.put(portKey, vlanIds);
                    }
                    vlanIds.add(vlanId);
                }
            }
        }
        return portVlanMap;
    }

    /**
     * Works the same way as getPortKeyToVlanMap, except that the keys come from
     * CiscoUtils.getPortChannelKeys. Both methods read the same input map independently.
     */
    private Map<String, Set<Integer>> getPortChannelKeyToVlanMap(Map<Integer, List<String>> vlanMap) throws Exception {

        Map<String, Set<Integer>> pcVlanMap = new HashMap<>();
        for (Integer vlanId : vlanMap.keySet()) {
            logger.info("Processing Vlan {} ", vlanId);
            for (String ifs : vlanMap.get(vlanId)) {
                logger.debug("IFS {} VLAN {} ", ifs, vlanId);
                Set<String> portKeys = CiscoUtils.getPortChannelKeys(ifs);
                for (String portKey : portKeys) {
                    Set<Integer> vlanIds = pcVlanMap.get(portKey);
                    if (vlanIds == null) {
                        vlanIds = new HashSet<>();
                        pcVlanMap.put(portKey, vlanIds);
                    }
                    vlanIds.add(vlanId);
                }
            }
        }
        return pcVlanMap;
    }

}
