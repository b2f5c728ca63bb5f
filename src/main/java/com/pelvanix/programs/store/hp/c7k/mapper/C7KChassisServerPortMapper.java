/*
 * Links C7K interconnect ports to host NICs and blade servers, using a text dump of blade port
 * mappings. map() walks the dump, tracking the current blade bay from its header lines. For each
 * FlexNIC line it passes the interconnect bay, port and MAC address to mapPortWithHost. That
 * method loads the interconnect switch port and keeps an existing peer link when both sides point
 * at each other with the same MAC. Otherwise it clears the link and relinks the port to the switch
 * port that has that MAC. When the peer is a physical NIC and a blade bay is known,
 * mapBladeWithHost links that NIC's host with the blade in the bay.
 */
package com.pelvanix.programs.store.hp.c7k.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.hp.HPServerDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the interconnect ports to the host
 * 
 */
public class C7KChassisServerPortMapper extends C7KChassisEntityMapper<UCSEntityModel> {

    /**
     * Searches all switch ports for the one carrying a given MAC address when a link has to be
     * traced from scratch.
     */
    private final SwitchPortUtils switchPortUtils;

    public C7KChassisServerPortMapper(UCSEntityModel coreObj, ISession session, int customerId,
                    ListeningExecutorService executor, SwitchPortUtils switchPortUtils) {
        super(coreObj, session, customerId, executor);
        this.switchPortUtils = switchPortUtils;
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                coreObj.getVendorObject().getEntityType());

        final String entityData = coreObj.getVendorObject().getEntityData();

        // Holds at most one element, the bay from the latest blade header. It stays empty for
        // FlexNIC lines that come before any header, and those ports are then mapped with a null
        // server bay.
        final List<Integer> currServerBayNumberHolder = new ArrayList<Integer>();

        TextProcessor tp = new TextProcessorBuilder()

                .rule(new TextProcessorBuilder.Rule().pattern("^-*\\s*Blade\\s* \\d+\\s*-*$").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        currServerBayNumberHolder.clear();
                        // For a header like "---- Blade 3 ----", the dashes are optional, so the
                        // bay number is taken from the digits of the line.
                        currServerBayNumberHolder.add(0, Integer.parseInt(LINE.replaceAll("\\D", "")));
                    }
                }))

                .rule(new TextProcessorBuilder.Rule().pattern("Ethernet FlexNIC").action(new Action() {
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        /**
                         * This rule will match following line.
                         * Ethernet FlexNIC eth4 Bay 1 Port 1 portmap 1 Active 00:00:5e:00:53:01
                         * Typical fields like this {Ethernet, FlexNIC, eth4, Bay, 1, Port, 1, portmap,
                         * 1, Active, 00:00:5e:00:53:01}
                         */
                        int interconnectBayNumber = -1;
                        // Both values stay -1 unless a "Bay" or "Port" field is followed by a
                        // number. A non-numeric value there makes Integer.valueOf throw.
                        int interconnectBayPort = -1;
                        // The MAC address is taken from the last field of the line.
                        String portMacAddress = FIELDS[FIELDS.length - 1];

                        // The loop stops one short of the end, so FIELDS[i + 1] is always in
                        // range. If "Bay" or "Port" appears twice, the last one wins.
                        for (int i = 0; i < (FIELDS.length - 1); i++) {
                            String currField = FIELDS[i];
                            if ("Bay".equals(currField)) {
                                interconnectBayNumber = Integer.valueOf(FIELDS[i + 1]);
                            } else
                                if ("Port".equals(currField)) {
                                    interconnectBayPort = Integer.valueOf(FIELDS[i + 1]);
                                }
                        }

                        // Lines without both numbers or with an invalid MAC are only logged. With
                        // the sample line, bay 1, port 1 and the MAC are passed on.
                        if ((interconnectBayNumber != -1) && (interconnectBayPort != -1) && ModelUtils.isMacAddress(portMacAddress)) {
                            Integer serverBayNumber = null;
                            if (!currServerBayNumberHolder.isEmpty()) {
                                serverBayNumber = currServerBayNumberHolder.get(0);
                            }
                            mapPortWithHost(serverBayNumber, interconnectBayNumber, interconnectBayPort, portMacAddress);

                        } else {
                            logger.error("Cannot Map Interconnect Port with Host. Invalid Line {}", LINE);
                        }

                    }
                }))

                .build();
        tp.process(new StringReader(entityData));

    }

    /**
     * Every exception, including the one thrown for a mismatched peer, is caught and logged at the
     * end of this method, so one bad port does not stop the remaining lines from being processed.
     */
    private void mapPortWithHost(Integer serverBayNumber, int interconnectBayNumber, int interconnectBayPort, String portMacAddress) {

        String managerId = CommonUtils.extractHostname(coreObj.getVendorObject().getManagerId());
        try {

            // The port guid comes from the manager hostname, the interconnect bay and the port
            // number. If no switch port is stored under it, nothing is done.
            String hpInterconnectGuid = CiscoUtils.getHPInterconnectGuid(managerId, interconnectBayNumber);
            String portGuid = CiscoUtils.getHPVirtualConnectSwitchPortGuid(hpInterconnectGuid, String.valueOf(interconnectBayPort),
                            false);

            SwitchPort port = sessionUtils.<SwitchPort>get(customerId, portGuid, ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (null != port) {
                // determine whether current link is proper or not
                if (null != port.getSwitchPortBase()) {
                    // link is there, so validate it once.
                    Reference currPeerRef = port.getSwitchPortBase();
                    // Loads the current peer through its model key to check that the link still
                    // holds on both sides.
                    IEntity entity = session.get(currPeerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (null == entity) {


                        //Clear the peer and let algo fix it

                        port.setSwitchPortBase(null);
                        // A peer that no longer exists is cleared and stored. Because the link is
                        // now null, the trace below rebuilds it.
                        logger.error("No entity corresponding to {}. Clearing peer ref from {}", currPeerRef
                                        .getModelKey().getKey(), port.getModelKey().getKey());
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), port, debugContext);

                    } else {
                        // The peer is assumed to be a SwitchPort; the link is only accepted if the
                        // peer points back at this port.
                        SwitchPort peerPort = (SwitchPort) entity;
                        if (!port.getModelKey().equals(peerPort.getSwitchPortBase().getModelKey())) {
                            // incorrect linkage.
                            String message = String.format("Port %s has peer %s, But %s has peer %s. Seems incorrect.", port
                                            .getModelKey().getKey(), currPeerRef.getModelKey().getKey(), currPeerRef.getModelKey()
                                            .getKey(), peerPort.getSwitchPortBase().getModelKey().getKey());
                            logger.error(message);
                            // A one-sided link aborts this port with an error, and the catch below
                            // logs it instead of passing it on.
                            throw new RuntimeException(message);
                        } else {
                            // A two-way link with a matching MAC is kept, and the method returns
                            // early, so the trace below never runs for it.
                            if (portMacAddress.equals(peerPort.getPhysicalAddress())) {

                                //check to see if we should attempt a blade mapping and attempt it
                                //No need to check peerport != null

                                if (serverBayNumber != null && ModelUtils.isPnic(peerPort)) {

                                    //attempt it
                                    mapBladeWithHost(peerPort, managerId, serverBayNumber);
                                } else {
                                    logger.info("Skipped calling map host and blade. peerport {} serverBay {}", peerPort.getModelKey(), serverBayNumber);
                                }

                                logger.info("Peer Links are correct. Nothing more to do");
                                return;
                            } else {
                                // no match, so port information from CLI is different.
                                // clear links
                                logger.info("Port mapping has changed. Clearing peer port relations.");
                                // The MAC differs from the dump, so both sides are cleared and
                                // stored. The trace below then relinks the port to the port that
                                // now carries this MAC.
                                peerPort.setSwitchPortBase(null);
                                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), peerPort, debugContext);
                                port.setSwitchPortBase(null);
                                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), port, debugContext);

                            }
                        }
                    }

                }
                // if not correct, we will trace it again.
                if (port.getSwitchPortBase() == null) {
                    // link is not there so, we need to trace it from scratch.
                    SwitchPort peerPort = switchPortUtils.findSwitchPortByPhysicalAddress(customerId, portMacAddress);
                    // The link is set on both ports before either is stored, so each stored copy
                    // points at the other.
                    if (null != peerPort) {

                        peerPort.setSwitchPortBase(Reference.createCanonicalRef(port));
                        port.setSwitchPortBase(Reference.createCanonicalRef(peerPort));

                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), peerPort, debugContext);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), port, debugContext);

                        String message = String
                                        .format("Mapped interconnect port with host. Manager %s Bay %s Port %s MacAddr %s ",
                                                        managerId, String.valueOf(interconnectBayNumber), String
                                                                        .valueOf(interconnectBayPort), portMacAddress);
                        logger.info(message);

                        //for blade, we will map correct host with blade server.

                        //check to see if we should attempt a blade mapping and attempt it

                        if (serverBayNumber != null && ModelUtils.isPnic(peerPort)) {
                            //attempt it
                            mapBladeWithHost(peerPort, managerId, serverBayNumber);
                        }

                    } else {
                        // When no switch port carries the MAC, the interconnect port stays
                        // unlinked until a later run.
                        logger.warn("Could not map interconnect port as no pnic found with mac address {}", portMacAddress);
                    }
                }
            }
        } catch (Exception e) {
            String message = String.format("Exception trying to map interconnect port with host. Manager %s Bay %s Port %s MacAddr %s ", managerId, String.valueOf(interconnectBayNumber), String.valueOf(interconnectBayPort), portMacAddress);
            logger.error(message, e);

        }

    }

    /**
     * Finds the host through the NIC's device reference and the blade through a guid built from
     * the manager hostname and server bay. It then sets each as the other's reference. Failures
     * reach the catch in mapPortWithHost.
     */
    private void mapBladeWithHost(SwitchPort pnic, String managerId, Integer serverBayNumber) throws Exception {
    
        logger.info("Map blade with host : pnic {} serverBay {}", pnic.getModelKey().getKey(), serverBayNumber);
        
        Reference hostRef = pnic.getDevice();

        if (null == hostRef) {
            // A NIC without a device reference cannot reach a host, so no blade link is made.
            logger.error("Missing Host Ref in pnic {}", pnic.getModelKey().getKey());
            return;
        }
        HostData host = session.<HostData>get(hostRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        // we have host. So, find corresponding blade
        String serverGuid = CiscoUtils.getHPServerGuid(managerId, serverBayNumber);

        // The host is stored before the blade; if no blade is stored under the guid, only an error
        // is logged and neither record changes.
        HPServerDevice hpBlade = sessionUtils.<HPServerDevice>get(customerId, serverGuid, ObjectType.HP_SERVER_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (null != hpBlade) {

            // link host and blade
            Reference bladeRef = Reference.createCanonicalRef(hpBlade);
            host.setAssociatedBladeServer(bladeRef);
            hpBlade.setHost(hostRef);

            // save model objects.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), host, debugContext);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpBlade, debugContext);
        } else {
            logger.error("No HP Server found with guid {}", serverGuid);
        }

    }

}
