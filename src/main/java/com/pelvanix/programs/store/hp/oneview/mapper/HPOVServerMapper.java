/*
 * Turns one HP OneView server record into stored canonical entities: a blade server device, its
 * link to the chassis, interconnect switch ports with uplink maps and peer links, port VLANs, and
 * a link between the blade and a host. map() builds GUIDs from the manager hostname and the
 * colon-separated entity id, then loads or creates the HPServerDevice. It then calls
 * populateServerInfo, which parses the JSON, upserts each switch port, and caches interconnects so
 * it can store them once after the port loop, before it updates VLANs. map() then links the
 * chassis, links the host found by MAC, and stores the server last. Every session lookup blocks on
 * its future with get().
 */
package com.pelvanix.programs.store.hp.oneview.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.hp.HPServerDevice;
import com.pelvanix.model.hp.oneview.HPOVServer;
import com.pelvanix.model.hp.oneview.HPOVSwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.oneview.HPOVEntityMapper;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HPOVServerMapper extends HPOVEntityMapper<UCSEntityModel> {

    /**
     * Finds a stored switch port by physical address, both to pair interconnect ports with
     * neighbor ports and to find a host port from a blade MAC.
     */
    private final SwitchPortUtils switchPortUtils;

    public HPOVServerMapper(UCSEntityModel coreObj, ISession session,
                            int customerId, ListeningExecutorService executor,
                            SwitchPortUtils switchPortUtils) {
        super(coreObj, session, customerId, executor);
        this.switchPortUtils = switchPortUtils;
    }

    /**
     * The steps run in a fixed order: create or load the server, fill it from the JSON, link the
     * chassis, link the host by MAC, and only then store the server, so every reference set along
     * the way is saved in that one store.
     */
    @Override
    public void map() {

        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", 
                coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                (coreObj.getVendorObject()).getEntityType());
        // All GUIDs below are built from this extracted hostname, not from the raw manager id.
        String managerId = CommonUtils.extractHostname(coreObj.getVendorObject().getManagerId());
        String entityId = coreObj.getVendorObject().getEntityId();
        // parts[0] is used as the enclosure id and feeds the chassis GUID, the server GUID and
        // every port GUID, while parts[1] only feeds the server GUID. An id without a colon throws
        // ArrayIndexOutOfBoundsException here, before the try block.
        String[] parts = entityId.split(":");
        String chassisGuid = CiscoUtils.getObjectGuid(managerId, parts[0]);
        String serverGuid = CiscoUtils.getHPVCServerGuid(managerId, parts[0], parts[1]);
        String entityData = coreObj.getVendorObject().getEntityData();
        try {

            // If no canonical server exists yet, a new one gets its GUID and model key at once, so
            // the later store and the references made from it point at that same key.
            HPServerDevice hpServer = sessionUtils.<HPServerDevice>get(customerId, serverGuid,
                    ObjectType.HP_SERVER_DEVICE, PropertyName._canonical.name()).get();
            if (hpServer == null) {
                hpServer = new HPServerDevice();
                hpServer.setObjectGuid(serverGuid);
                hpServer.setModelKey(sessionUtils.getOrCreateModelKey(customerId, serverGuid,
                        ObjectType.HP_SERVER_DEVICE));
            }
            updateManagerRef(hpServer, coreObj, customerId);
            // populateServerInfo fills this list and mapBladeWithHost reads it, so these two calls
            // must keep their order.
            List<String> macAddresses = new ArrayList<>();
            // populateServerInfo catches and logs its own exceptions. If the JSON is bad, the
            // server keeps no model data and no MACs, but map still goes on and stores it.
            populateServerInfo(hpServer, macAddresses, entityData, parts[0], managerId);
            hpServer.setVendorId(coreObj.getDataObject().getVendorId());
            HPChassis chassis = sessionUtils.<HPChassis>get(customerId, chassisGuid, ObjectType.HP_CHASSIS,
                    PropertyName._canonical.name()).get();
            if (chassis != null) {
                Reference hpServerRef = Reference.createCanonicalRef(hpServer);
                // The blade reference is added, and the chassis stored, only when the reference is
                // missing, so repeated mapping neither duplicates the blade nor writes the chassis
                // again.
                if (null == chassis.getBlades() || !chassis.getBlades().contains(hpServerRef)) {
                    chassis.addBlade(hpServerRef);
                    session.store(customerId, PropertyName._canonical.name(), chassis, debugContext);
                }
                hpServer.setChassis(Reference.createCanonicalRef(chassis));
            } else {
                logger.info("Unable to find chassis for guid {}", chassisGuid);
            }
            // This runs before the store below so that the host reference set on hpServer is saved
            // with it.
            mapBladeWithHost(hpServer, macAddresses);
            session.store(customerId, PropertyName._canonical.name(), hpServer, debugContext);

        } catch (Exception e) {
            logger.error("mapping chassis threw exception", e);
            // Checked exceptions are wrapped in a RuntimeException, so after logging the failure
            // still reaches the caller.
            Throwables.propagate(e);
        }

    }

    /**
     * Scalar fields and MACs are copied first. Then each reported switch port is upserted in its
     * own try block, so one bad port does not stop the rest. Interconnects are stored after the
     * loop, and VLANs are updated last. Any other exception is only logged, so callers never see a
     * failure from here.
     */
    public void populateServerInfo(HPServerDevice hpServer, List<String> macAddresses, String entityData,
                                      String enclosureId, String managerId) {
        try {
            HPOVServer hpovServer = (HPOVServer) CommonUtils.parseObjectFromJson(entityData);
            hpServer.setModel(hpovServer.getModel());
            hpServer.setSerial(hpovServer.getSerial());
            hpServer.setTotalMemory(hpovServer.getTotalMemory());
            hpServer.setName(hpovServer.getName());
            // If the parsed server has no MAC list, addAll throws a NullPointerException. The
            // outer catch then skips all port and VLAN work.
            macAddresses.addAll(hpovServer.getMacAddresses());
            hpServer.setVendorType(VendorType.hp);
            Map<String, Set<String>> dportToUplinkPortMap = hpovServer.getDportToUplinkPortMap();
            // Holds each interconnect fetched during this call, so every port on the same
            // interconnect adds its references to one object, which is then stored once.
            Map<String, HPInterconnect> hpInterconnectMap = new HashMap<>();
            for(HPOVSwitchPort hpovSwitchPort : hpovServer.getSwitchPorts()) {
                try {
                    // The vendor port id is the enclosure id and the port id joined by a colon;
                    // for example "E1" and "d3" give "E1:d3". This string is both the GUID input
                    // and the vendor id stored on the port.
                    String coreSwitchPortId = enclosureId + ":" + hpovSwitchPort.getPortId();
                    String portGuid = CiscoUtils.getHPVCPortGuidFromVendorPortId(managerId, coreSwitchPortId);
                    SwitchPort switchPort = sessionUtils.<SwitchPort>get(customerId, portGuid, ObjectType.SWITCH_PORT,
                            PropertyName._canonical.name()).get();
                    if (switchPort != null) {
                        logger.info("Found switch port with id: {}", portGuid);
                        // Found and newly created ports both get the same subtype, so a port
                        // stored earlier with different subtypes is brought in line.
                        switchPort.setObjectSubTypesEnum(
                                new ObjectType[]{ObjectType.STANDARD_SWITCH_PORT});
                    } else {
                        switchPort = new SwitchPort();
                        switchPort.setObjectSubTypesEnum(
                                new ObjectType[]{ObjectType.STANDARD_SWITCH_PORT});
                        switchPort.setObjectGuid(portGuid);
                        logger.info("Created switchPort with id: {}", portGuid);
                        switchPort.setModelKey(sessionUtils.getOrCreateModelKey(customerId, portGuid,
                                ObjectType.SWITCH_PORT));
                    }
                    switchPort.setName(hpovSwitchPort.getName());
                    switchPort.setVendorId(coreSwitchPortId);
                    updateManagerRef(switchPort, coreObj, customerId);
                    String interconnectGuid = CiscoUtils.getHPVCInterconnectGuid(managerId, enclosureId,
                            hpovSwitchPort.getInterconnectId());
                    HPInterconnect hpInterconnect = null;
                    // The key joins the customer id with the interconnect GUID; for example
                    // customer 7 and GUID "g" give "7g". A key whose stored value is null is
                    // fetched again on the next port that uses it.
                    String icMapKey = Integer.toString(customerId) + interconnectGuid;
                    if (hpInterconnectMap.get(icMapKey) == null) {
                        hpInterconnect = sessionUtils.<HPInterconnect>get(customerId, interconnectGuid, ObjectType.HP_INTERCONNECT,
                                PropertyName._canonical.name()).get();
                        hpInterconnectMap.put(icMapKey, hpInterconnect);
                    } else {
                        hpInterconnect = hpInterconnectMap.get(icMapKey);
                    }

                    if (hpInterconnect != null) {
                        switchPort.setDevice(Reference.createCanonicalRef(hpInterconnect));
                        hpInterconnect.addSwitchport(Reference.createCanonicalRef(switchPort));
                        logger.info("Adding switch port {} to interconnect {}",
                                switchPort.getObjectGuid(), hpInterconnect.getObjectGuid());
                        logger.info("Checking if we have list of uplink ports for {}", hpovSwitchPort.getPortId());
                        // Each uplink id for this downlink port is resolved to a port that is
                        // already stored. Ports not found are logged and left out, and the set is
                        // recorded on the interconnect only when at least one uplink resolved.
                        if (dportToUplinkPortMap.containsKey(hpovSwitchPort.getPortId())) {
                            Map<String, Set<Reference>> uplinkPortMap = new HashMap<>();
                            Set<String> uplinkPorts = dportToUplinkPortMap.get(hpovSwitchPort.getPortId());
                            logger.info("List of uplink ports is {}", uplinkPorts);
                            // This needs a model key, which a newly created port received above.
                            String serverPortKey = switchPort.getModelKey().getKey();
                            Set<Reference> referenceSet = new HashSet<>();
                            for(String uplinkPort : uplinkPorts) {
                                // Reusing this variable is harmless, because the downlink port's
                                // vendor id was already set from its earlier value.
                                coreSwitchPortId = enclosureId + ":" + uplinkPort;
                                String uplinkPortGuid = CiscoUtils.getHPVCPortGuidFromVendorPortId(managerId, coreSwitchPortId);
                                SwitchPort uplinkSwitchPort = sessionUtils.<SwitchPort>get(customerId, uplinkPortGuid,
                                        ObjectType.SWITCH_PORT,PropertyName._canonical.name()).get();
                                if (uplinkSwitchPort != null) {
                                    logger.info("Found switch port for guid: {}", uplinkPortGuid);
                                    referenceSet.add(Reference.createCanonicalRef(uplinkSwitchPort));
                                } else {
                                    logger.error("Didnt find port for guid: {}", uplinkPortGuid);
                                }
                            }
                            if (referenceSet.size() > 0) {
                                logger.info("Uplink ports are {}", referenceSet);
                                uplinkPortMap.put(serverPortKey, referenceSet);
                                hpInterconnect.addUplinkPortMap(serverPortKey, referenceSet);
                            } else {
                                logger.error("Didnt find any uplink ports for downlink port: {}", serverPortKey);
                            }
                        }
                    } else {
                        logger.info("Didnt find the interconnect for id: {}", interconnectGuid);
                    }
                    // An existing peer link is kept only if the peer still exists, points back at
                    // this port, and has a physical address equal to the neighbor port id reported
                    // now. If the peer does not point back, only this side is cleared. If the
                    // addresses differ, both sides are cleared.
                    if (switchPort.getSwitchPortBase() != null) {
                        // Change of port config. Clear old link and create new ones.
                        Reference currPeerRef = switchPort.getSwitchPortBase();
                        IEntity entity = session.get(currPeerRef.getModelKey(),
                                PropertyName._canonical.name()).get();
                        SwitchPort peerPort = (SwitchPort) entity;
                        if (null != peerPort && null != peerPort.getSwitchPortBase() &&
                                switchPort.getModelKey().equals(peerPort.getSwitchPortBase().getModelKey())) {
                            // A port with no neighbor data throws a NullPointerException here or
                            // in the lookup below. The per-port catch then skips it, including its
                            // store.
                            if (hpovSwitchPort.getNeighbor().getNeighborPortId().equals(peerPort.getPhysicalAddress())) {
                                logger.info("Peer Links are correct. Nothing more to do");
                            } else {
                                logger.info("Port mapping has changed. Clearing peer port relations.");
                                peerPort.setSwitchPortBase(null);
                                session.store(customerId, PropertyName._canonical.name(), peerPort, debugContext);
                                switchPort.setSwitchPortBase(null);
                                session.store(customerId, PropertyName._canonical.name(), switchPort, debugContext);
                            }
                        } else {
                            switchPort.setSwitchPortBase(null);
                            logger.error("Clearing peer ref from {}", switchPort.getModelKey().getKey());
                            session.store(customerId, PropertyName._canonical.name(), switchPort, debugContext);

                        }
                    }
                    // Try updating the peer links in any case
                    if (null == switchPort.getSwitchPortBase()) {
                        SwitchPort peerPort = switchPortUtils.findSwitchPortByPhysicalAddress(customerId,
                                hpovSwitchPort.getNeighbor().getNeighborPortId());
                        if (peerPort != null) {
                            peerPort.setSwitchPortBase(Reference.createCanonicalRef(switchPort));
                            switchPort.setSwitchPortBase(Reference.createCanonicalRef(peerPort));
                            session.store(customerId, PropertyName._canonical.name(), peerPort, debugContext);
                            String message = String.format(
                                    "Mapped interconnect port with host port. " +
                                            "Interconnect port: %s, host port %s",
                                    switchPort.getObjectGuid(), peerPort.getObjectGuid());
                            logger.info(message);
                        } else {
                            logger.info("Didnt find peer port for port address: {}",
                                    hpovSwitchPort.getNeighbor().getNeighborPortId());
                        }
                    }
                    // The port is stored even when no interconnect or peer was found, so its name,
                    // vendor id, manager reference and subtype are still saved.
                    session.store(customerId, PropertyName._canonical.name(), switchPort, debugContext);
                } catch (Exception e) {
                    logger.error("Error while populating switch port info", e);
                    logger.error("Switch port data was {}", hpovSwitchPort);
                }
            }

            // The caught exception is not logged here, so a failing interconnect store leaves only
            // this message.
            for (HPInterconnect hpInterconnect : hpInterconnectMap.values()) {
                try {
                    logger.info("Storing HP Interconnect {}", hpInterconnect.getObjectGuid());
                    session.store(customerId, PropertyName._canonical.name(), hpInterconnect, debugContext);
                } catch (Exception e) {
                    logger.error("Error while storing interconnect info");
                }
            }

            // This runs after the ports are stored, so updatePortVlans can find ports that were
            // created in the loop above.
            updateVlanInfo(hpovServer, enclosureId, managerId);

        } catch (Exception e) {
            logger.error("Error while populating server info", e);
            logger.error("Received server data was {}", entityData);
        }
    }

    /**
     * For each port id in the VLAN map, every VLAN string is parsed with CiscoUtils.getVlans and
     * the results are joined into one list. Each port's update is tried separately, so one failure
     * does not block the others. A null VLAN map fails on keySet and ends in the caller's outer
     * catch.
     */
    private void updateVlanInfo(HPOVServer hpovServer, String enclosureId, String managerId) {
        Map<String, Set<String>> portVlanMap = hpovServer.getPortVlanMap();
        logger.info("Going for updating vlans");
        for (String portid : portVlanMap.keySet()) {
            Set<String> vlanIds = portVlanMap.get(portid);
            logger.info("Updating vlans for {}, vlan ids are: {}", portid, vlanIds);
            String coreSwitchPortId = enclosureId + ":" + portid;
            String portGuid = CiscoUtils.getHPVCPortGuidFromVendorPortId(managerId, coreSwitchPortId);
            logger.info("updating vlans, port guid is: {}", portGuid);
            List<Vlan> vlans = new ArrayList<>();
            for (String vlanStr : vlanIds) {
                vlans.addAll(CiscoUtils.getVlans(vlanStr));
            }
            try {
                updatePortVlans(portGuid, vlans);
            } catch (Exception e) {
                logger.error("Error in updating vlan info", e);
            }
        }
    }

    /**
     * Mode follows the VLAN count: two or more VLANs give TRUNK, and exactly one gives ACCESS with
     * that VLAN as the access VLAN. With zero VLANs the mode and access VLAN stay as they were,
     * but the VLAN set is still emptied. For example, strings that parse to VLANs 10 and 20 give
     * TRUNK with both VLANs.
     */
    protected void updatePortVlans(String portGuid, List<Vlan> vlans) throws Exception {
        logger.info("In updatePortVlans for {} and {}", portGuid, vlans);
        SwitchPort sp = sessionUtils.<SwitchPort>get(customerId, portGuid,
                ObjectType.SWITCH_PORT, PropertyName._canonical.name()).get();
        // A port not stored yet is skipped, and its VLANs are not applied until a later mapping
        // finds it.
        if (sp == null) {
            logger.info("SwitchPort not arrived yet {}", portGuid);
            return;
        }
        logger.info("Found switchport {}, updating it...", portGuid);
        if (vlans.size() > 1) {
            sp.setMode(SwitchPortMode.TRUNK);
        } else if (vlans.size() == 1) {
            sp.setMode(SwitchPortMode.ACCESS);
            sp.setAccessVlan(vlans.get(0));
        }
        // Strip the existing vlans
        sp.setVlans(new HashSet<>());
        vlans.forEach(sp::addVlan);
        session.store(customerId, PropertyName._canonical.name(), sp, debugContext);
    }

    /**
     * MACs are tried in order. The first one whose port has a device reference that loads as a
     * host is linked both ways, and then the method returns. The host is stored here, while
     * hpServer is left for map() to store. A port with no device reference is skipped.
     */
    private void mapBladeWithHost(HPServerDevice hpServer, List<String> macAddresses) {
        for(String macAddress : macAddresses) {
            logger.info("Trying to find SwitchPorts for MAC: {}", macAddress);
            SwitchPort peerPort =switchPortUtils.findSwitchPortByPhysicalAddress(customerId, macAddress);
            if (peerPort == null) {
                logger.info("Didnt find the switch port...");
                continue;
            }
            logger.info("Found a SwitchPort, now checking for Host references...");
            Reference hostRef = peerPort.getDevice();
            if (hostRef == null) {
                logger.error("Missing Host Ref in pnic {}", peerPort.getModelKey().getKey());
                continue;
            }
            try {
                // A device that is not HostData throws ClassCastException, and a missing host
                // throws a NullPointerException. Both are caught below, and the next MAC is tried.
                HostData host = (HostData) session.get(hostRef.getModelKey(),
                        PropertyName._canonical.name()).get();
                Reference bladeRef = Reference.createCanonicalRef(hpServer);
                host.setAssociatedBladeServer(bladeRef);
                hpServer.setHost(hostRef);
                session.store(customerId, PropertyName._canonical.name(), host, debugContext);
                logger.info("Linked host {} with blade {}", host.getModelKey(), hpServer.getModelKey());
                return;
            } catch (Exception e) {
                logger.error("Unable to find host for Model Key {}", hostRef.getModelKey());
            }
        }
    }
}
