/*
 * Links the interconnect ports seen on blade servers to host NIC ports by MAC address. map()
 * parses entity data as a JSON object keyed by enclosure and bay. Each value is a
 * semicolon-separated port table, and every linked row goes to mapPortWithHost. That method
 * creates or updates the interconnect port and attaches it to its interconnect. It then checks or
 * rebuilds the two-way peer link to the host port with the same MAC, and mapBladeWithHost
 * cross-references the host and the blade server. A failing row is logged, and the rows after it
 * are still processed.
 */
package com.pelvanix.programs.store.hp.virtualconnect.mapper;

import com.google.common.base.Throwables;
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
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.hp.HPServerDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.virtualconnect.HPVCEntityMapper;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HPVCServerPortMapper extends HPVCEntityMapper<UCSEntityModel> {

    /**
     * Used to find the host port whose physical address matches a row's MAC.
     */
    private final SwitchPortUtils switchPortUtils;


    public HPVCServerPortMapper(final UCSEntityModel coreObj, final ISession session,
                                final int customerId, final ListeningExecutorService executor,
                                final SwitchPortUtils switchPortUtils) {
        super(coreObj, session, customerId, executor);
        this.switchPortUtils = switchPortUtils;
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj
                .getObjectGuid(), coreObj.getEntityType(),coreObj.getDataObject().getVendorId(), coreObj
                .getVendorObject().getEntityType());

        final String entityData = coreObj.getVendorObject().getEntityData();

        Map<String, Object> serverPorts = null;
        try {
            // A parse failure is rethrown, so serverPorts is non-null by the loop.
            serverPorts = CommonUtils.jsonObjectToHashMap(entityData);
        } catch (Exception e) {
            Throwables.propagate(e);
        }

        for(Map.Entry<String, Object> serverPortData : serverPorts.entrySet()) {

            String entityId = serverPortData.getKey();
            // The key must have the form enclosure:bay. For example, "124:3" gives enclosure "124"
            // and bay "3".
            String[] parts = entityId.split(":");
            final String enclosureId = parts[0];
            final String serverBayNumber = parts[1];
            // Lines are skipped until the table header has been seen
            List<Boolean> SKIP = new ArrayList<>();
            // A one-element list holds the flag because the anonymous actions can capture only
            // effectively final locals. The header rule swaps the element to false.
            SKIP.add(true);
            
            // The catch-all rule sees every line but acts only after the header rule has fired.
            final TextProcessor tp = new TextProcessorBuilder().
                    
			rule(new TextProcessorBuilder.Rule().pattern(".*").action(new Action() {
				@Override
				public void execute(final String[] FIELDS, final String LINE,
						int LINE_NUM) {
					if (SKIP.get(0)) {
						return;
					}
					// Dashed rule lines such as "------" under the header carry no port data.
					if (isSeparatorOnlyLine(LINE)) {
						return;
					}
					
					try {
						// Columns follow the header ID;Status;Network;MAC Address;… For "1;Linked
						// (Active);net1;11:11:11:11:11:11", the port id is "1" and the MAC is at
						// index 3.
						String[] lineFields = LINE.split(";");
						
						final String portId = lineFields[0];
						final String status = lineFields[1];
						if (!status.contains("Linked")) {
							return;
						}

						final String portMacAddress = lineFields[3];
						mapPortWithHost(enclosureId, serverBayNumber, portId, portMacAddress);
					} catch (Exception e) {
						logger.error("Exception trying to process server port in line {}", LINE);
						logger.error("Exception is : ", e);
					}
				}
				}))
			.rule(new TextProcessorBuilder.Rule().pattern("ID;Status;Network;MAC Address;Fabric;SAN Uplink Port;Port WWN").
							action(new Action() {
								@Override
								public void execute(final String[] FIELDS, final String LINE, int LINE_NUM) {
                                    // Clearing before adding keeps exactly one element, so
                                    // SKIP.get(0) stays valid.
                                    SKIP.clear();
                                    SKIP.add(false);
								}
							})).build();

            // Each JSON value is cast to String, so every value must be a text table.
            tp.process(new StringReader((String) serverPortData.getValue()));
        }
    }

    /***
     * 1. Do we already have a relationship ? Is that correct ? YES - Nothing to do OTHERWISE 2.
     * 2. Is the pnic port present in ref? NO - Nothing to do OTHERWISE 3.
     * 3. Is this correct relationship? (Need to match the host with mac address)? YES - Store the peer ref. Nothing more
     * OTHERWISE 4.
     * 4. Delete the old mapping relation. Create the new relation.
     *
     * @param enclosureId     e.g. "124"
     * @param serverBayNumber e.g "serverBayNumber": "3"
     * @param interconnectPortId e.g. "portId": "1"
     * @param portMacAddress  e.g. "macAddress": "11:11:11:11:11:11", make sure it matches the host pnic mac address
     */
    private void mapPortWithHost(final String enclosureId, final String serverBayNumber, final String interconnectPortId,
                                 final String portMacAddress) {
        final String managerId = CommonUtils.extractHostname(coreObj.getVendorObject().getManagerId());

        try {
            // The interconnect and port guids are both derived from the manager host and the
            // vendor port id.
            final String hpInterconnectGuid = CiscoUtils.getHPVCInterconnectGuidFromVendorPortId(managerId,
                    interconnectPortId);
            final String portGuid = CiscoUtils.getHPVCPortGuidFromVendorPortId(managerId, interconnectPortId);
            final SwitchPort port = getORCreateSwitchPort(portGuid);
            // The name and vendor id are rewritten on every call, whether the port is new or
            // existing.
            port.setName(portGuid);
            port.setVendorId(interconnectPortId);
            updateManagerRef(port, coreObj, customerId);

            HPInterconnect hpInterconnect = (HPInterconnect) sessionUtils.get(customerId,hpInterconnectGuid,
                    ObjectType.HP_INTERCONNECT,BaseCoreEntity.PropertyName._canonical.name()).get();

            // The port and the interconnect reference each other only when the interconnect is
            // stored. Otherwise the port's device is left as it was.
            if(hpInterconnect != null){
                port.setDevice(Reference.createCanonicalRef(hpInterconnect));
                hpInterconnect.addSwitchport(Reference.createCanonicalRef(port));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpInterconnect, debugContext);
            }

            // When a peer is already recorded, it is verified before any new link is made.
            if (port.getSwitchPortBase() != null) {
                final Reference currPeerRef = port.getSwitchPortBase();

                IEntity entity = (IEntity) session.get(currPeerRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();

                SwitchPort peerPort = (SwitchPort) entity;

                // The peer counts as stale if it is missing, has no back reference, or points back
                // to another port. Then only this side is cleared, and control falls through to
                // the relinking block below.
                if(null == peerPort || null == peerPort.getSwitchPortBase() || !port.getModelKey().equals(peerPort
                        .getSwitchPortBase().getModelKey())){
                    port.setSwitchPortBase(null);
                    logger.error("Clearing peer ref from {}", port.getModelKey().getKey());
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), port, debugContext);
                } else {
                    // A two-way link whose peer MAC equals the row MAC is kept. Only the
                    // blade-to-host mapping is refreshed, and the method returns without storing
                    // the port again.
                    if (portMacAddress.equals(peerPort.getPhysicalAddress())) {
                        if (serverBayNumber != null && ModelUtils.isPnic(peerPort)) {
                            mapBladeWithHost(peerPort, managerId, enclosureId, serverBayNumber);
                        } else {
                            logger.info("Skipped calling map host and blade. peerport {} serverBay {}",
                                    peerPort.getModelKey(), serverBayNumber);
                        }
                        logger.info("Peer Links are correct. Nothing more to do");
                        return;
                    } else {
                        logger.info("Port mapping has changed. Clearing peer port relations.");
                        // The peer port has changed.
                        peerPort.setSwitchPortBase(null);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), peerPort, debugContext);
                        port.setSwitchPortBase(null);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), port, debugContext);
                    }
                }
            }

            // Reached when no peer was recorded or the old one was just cleared.
            if (port.getSwitchPortBase() == null) {
                final SwitchPort peerPort = switchPortUtils.findSwitchPortByPhysicalAddress(customerId,
                        portMacAddress);

                if (peerPort != null) {
                    // How can we verify if this is correct link ?
                    peerPort.setSwitchPortBase(Reference.createCanonicalRef(port));
                    // The link is written in both directions, so the back-reference check above
                    // can verify it on the next run.
                    port.setSwitchPortBase(Reference.createCanonicalRef(peerPort));

                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), peerPort, debugContext);
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), port, debugContext);
                    logger.info(
                            "Mapped interconnect port with host. Manager {} Port {} MacAddr {} ",
                            managerId, interconnectPortId, portMacAddress);

                    // Blade mapping needs a bay and a peer that is a physical NIC. Other matching
                    // ports are linked without it.
                    if (serverBayNumber != null &&  ModelUtils.isPnic(peerPort)) {
                        mapBladeWithHost(peerPort, managerId, enclosureId, serverBayNumber);
                    }
                } else {
                    logger.warn("Could not map interconnect port as no pnic found with mac address {}", portMacAddress);
                    // Even with no match, the port is stored so that its name, vendor id and
                    // device reference persist.
                    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), port, debugContext);
                }
            }
        } catch (Exception e) {
            logger.error("Exception trying to map interconnect port with host. Manager {} Port {} MacAddr {} ",
                    managerId, interconnectPortId, portMacAddress, e);
            // Rethrown unchecked, so the calling row action logs it and moves on to the next line.
            Throwables.propagate(e);
        }
    }

    /**
     * Treats the NIC's device reference as the host and loads that host. It rebuilds the server
     * guid from the same manager, enclosure and bay, then points the host at the blade and the
     * blade at the host, storing the host first. A missing host reference or a missing blade is
     * logged, and nothing is changed.
     */
    private void mapBladeWithHost(final SwitchPort pnic, final String managerId, final String enclosureId, final String
                                   serverBayNumber)
            throws Exception {
        logger.info("Map blade with host : pnic {} serverBay {}", pnic.getModelKey().getKey(), serverBayNumber);
        final Reference hostRef = pnic.getDevice();

        if (hostRef == null){
            logger.error("Missing Host Ref in pnic {}", pnic.getModelKey().getKey());
            return;
        }

        final HostData host = (HostData) session.get(hostRef.getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();

        // Uses the same derivation as HPVCServerMapper, so the blade stored by that mapper is
        // found.
        final String serverGuid = CiscoUtils.getHPVCServerGuid(managerId, enclosureId, serverBayNumber);
        HPServerDevice hpBlade = (HPServerDevice) sessionUtils.get(customerId, serverGuid,
                ObjectType.HP_SERVER_DEVICE,BaseCoreEntity.PropertyName._canonical.name()).get();

        if (hpBlade != null){
            Reference bladeRef = Reference.createCanonicalRef(hpBlade);
            host.setAssociatedBladeServer(bladeRef);
            hpBlade.setHost(hostRef);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), host, debugContext);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpBlade, debugContext);

        } else {
            logger.error("No HP Server found with guid {}", serverGuid);
        }

    }

    /**
     * Returns true for lines of only dashes and whitespace, such as "  ----  ", and for an empty
     * line. A null line gives false.
     */
    private boolean isSeparatorOnlyLine(final String line) {
        return line != null && line.replaceAll("-", "").trim().isEmpty();
    }
}
