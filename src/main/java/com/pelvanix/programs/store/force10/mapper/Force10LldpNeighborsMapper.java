/*
 * Turns a Force10 switch's LLDP neighbour text into DeviceNeighborInfo records, stores them on the
 * switch's canonical L3 switch device, then copies each one onto the active or standby member of
 * the switch's virtual switch domain. map() drives the flow: it looks up the device and the domain
 * by guids derived from the vendor object's manager id, and calls processLldpNeighbours to parse
 * the text. processLldpNeighbours runs a new TextProcessor on each separator-delimited block, and
 * its three rule actions fill SectionInfo objects keyed by section name. createDeviceNeighbourInfo
 * then builds one record from the chosen section of each block.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoVirtualSwitchDomain;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Each instance maps the single vendor object passed in as coreObj, and writes through the session
 * it was given.
 */
public class Force10LldpNeighborsMapper extends Force10SwitchEntityMapper<Force10SwitchEntity> {

    /**
     * Name of the section whose remote chassis id becomes the neighbour port id; when a block has
     * several sections, only this one is kept.
     */
    private static final String INTERFACE = "Interface";

    public Force10LldpNeighborsMapper(Force10SwitchEntity coreObj, ISession session, int customerId,
            ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
                coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                coreObj.getVendorObject().getEntityType());
        try {
            // Raw LLDP neighbour output; processLldpNeighbours splits it into blocks on lines made
            // only of '=' characters.
            String content = coreObj.getVendorObject().getEntityData();
            String l3SwitchDeviceObjectGuid =
                    CiscoUtils.getL3SwitchDeviceObjectGuid(coreObj.getVendorObject().getManagerId());
            logger.debug("Fetching L3 Switch Device {} CDP {}", l3SwitchDeviceObjectGuid, coreObj.getObjectGuid());

            // Only the canonical property of the device is loaded; the neighbour set below
            // replaces whatever that property held.
            CiscoL3SwitchDevice device =
                    (CiscoL3SwitchDevice) sessionUtils.get(customerId, l3SwitchDeviceObjectGuid,
                            ObjectType.CISCO_L3SWITCH_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
            // Parsing runs before the null check, so malformed text is logged, or throws, even
            // when no device exists to receive the result.
            List<DeviceNeighborInfo> neighbors = processLldpNeighbours(content);
            if (device == null) {
                logger.info("Fore10 L3 Switch not already present {} - cannot update neighbor info ",
                        coreObj.getObjectGuid());
                return;
            }
            // The stored set is rebuilt from this parse alone, so neighbours missing from the new
            // text are dropped, and records that are equal by DeviceNeighborInfo equality collapse
            // into one.
            device.setNeighbors(new HashSet<>(neighbors));
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), device, debugContext);
            /**
             * Distribute the device's neighbours to the active and standby members of its virtual switch domain
             */
            String domainGuid =
                    CiscoUtils.getVirtualSwitchDomainId(coreObj.getVendorObject().getManagerId());
            logger.debug("Fetching VS Domain {}", domainGuid);

            // The domain guid comes from the same manager id as the device, so a switch that is
            // not in a virtual switch domain stops here with a warning after its own neighbours
            // are already saved.
            CiscoVirtualSwitchDomain
                    domain = (CiscoVirtualSwitchDomain) sessionUtils.get(customerId, domainGuid,
                    ObjectType.CISCO_VIRTUAL_SWITCH_DOMAIN, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (domain == null) {
                logger.warn("VirtualSwitchDomain not present {}", domainGuid);
                return;
            }
            // Either member may be absent; a null member is skipped both in the neighbour loop and
            // when storing.
            CiscoL3SwitchDevice active = null;
            if(domain.getActiveMember()!=null) {
                active = (CiscoL3SwitchDevice) session.get(domain.getActiveMember().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
            }
            CiscoL3SwitchDevice passive = null;
            if(domain.getStandbyMember() !=null) {
                passive = (CiscoL3SwitchDevice) session.get(domain.getStandbyMember().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
            }
            if (active != null || passive != null) {
                for (DeviceNeighborInfo neighbor : device.getNeighbors()) {
                    // The switch id is read from the local port id; a neighbour goes to the active
                    // member first if both ids match, and to neither if it matches neither id.
                    String switchId = CiscoUtils.getSwitchIdFromPortId(neighbor.getLocalPortId());
                    logger.info("Adding neighbor {} to switch {}", neighbor.getLocalPortId(), switchId);
                    if (active != null && domain.getActiveId().equals(switchId)) {
                        active.addNeighbor(neighbor);
                    } else if (passive != null && domain.getStandbyId().equals(switchId)) {
                        passive.addNeighbor(neighbor);
                    }
                }
            }
            // Members are stored even when no neighbour matched them, and addNeighbor adds to
            // their existing neighbours rather than replacing them.
            if (active != null) {
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), active, debugContext);
            }
            if (passive != null) {
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), passive, debugContext);
            }

        } catch (Exception e) {
            // RuntimeExceptions leave unchanged; only checked exceptions, such as those from the
            // get() calls on futures, are wrapped with a message naming the vendor type.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format(
                    "Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                    coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Returns at most one record per block; a block yields nothing when no section was opened, or
     * when it has several sections but none named Interface.
     */
    private List<DeviceNeighborInfo> processLldpNeighbours(String content) {
        final String CURRENT_SECTION = "CURRENT_SECTION";
        List<DeviceNeighborInfo> deviceNeighborInfos = new ArrayList<>();
        // The pattern needs a newline on both sides of the '=' run, so a separator on the first or
        // last line is not split off and stays in the neighbouring block's text.
        String[] lldpNeighbours = content.split("\\n=+\\n");
        for (String lldpNeighbour : lldpNeighbours) {
            logger.debug(lldpNeighbour);
            // A new map is made for each block, so values from one neighbour never leak into the
            // next.
            final Map<String, SectionInfo> sectionInfoMap = new HashMap<>();
            TextProcessor tp = new TextProcessorBuilder()
                    .rule(new TextProcessorBuilder.Rule()
                            .pattern("Remote Chassis ID Subtype")
                            .action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    // A section header needs at least five fields, because the
                                    // section name is taken from the fifth one.
                                    if (FIELDS.length < 5) {
                                        Force10LldpNeighborsMapper.this.logger.info("Unexpected fields line {}", LINE);
                                        return;
                                    }
                                    String sectionName = FIELDS[4];
                                    sectionInfoMap.put(sectionName, new SectionInfo());
                                    // Removing before adding keeps exactly one current section
                                    // name, so later lines are attributed to the most recently
                                    // opened section.
                                    CONTEXT.getMap().removeAll(CURRENT_SECTION);
                                    CONTEXT.addToMap(CURRENT_SECTION, sectionName);
                                }
                            })
                    ).rule(new TextProcessorBuilder.Rule()
                                    .pattern("Remote Chassis ID|Remote System Name")
                                    .action(new Action() {
                                        @Override
                                        public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                            // The value is the fourth field; lines that come
                                            // before any section header find no SectionInfo and
                                            // are ignored.
                                            if (FIELDS.length < 4) {
                                                Force10LldpNeighborsMapper.this.logger.info("Unexpected fields line {}", LINE);
                                                return;
                                            }
                                            String section = getCurrentSection();
                                            SectionInfo info = sectionInfoMap.get(section);
                                            if (info != null) {
                                                // One rule serves both lines: a line containing
                                                // "Chassis" sets remoteChassisId, and any other
                                                // matching line sets remoteSystemName.
                                                if (LINE.contains("Chassis")) {
                                                    info.remoteChassisId = FIELDS[3];
                                                } else {
                                                    info.remoteSystemName = FIELDS[3];
                                                }
                                            }
                                        }

                                        // Returns the first value stored under CURRENT_SECTION, or
                                        // null when no section header has been seen yet in this
                                        // block.
                                        public String getCurrentSection() {
                                            Collection<Object> sectionNames =
                                                    CONTEXT.getMap().get(CURRENT_SECTION);
                                            if (!sectionNames.isEmpty()) {
                                                return (String) sectionNames.iterator().next();
                                            }
                                            return null;
                                        }
                                    })
                    ).rule(new TextProcessorBuilder.Rule()
                            .pattern("Remote Port ID|Local Port ID")
                            .action(new Action() {
                                @Override
                                public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                                    if (FIELDS.length < 4) {
                                        Force10LldpNeighborsMapper.this.logger.info("Unexpected fields line {}", LINE);
                                        return;
                                    }
                                    String section = getCurrentSection();
                                    SectionInfo info = sectionInfoMap.get(section);
                                    String portId;
                                    // With five or more fields, the fourth field is passed through
                                    // force10InterfacePrefix and joined with the fifth, so fields
                                    // [a, b, c, X, Y] give force10InterfacePrefix("X") + "Y"; with
                                    // exactly four fields, the fourth is used as it stands.
                                    if (FIELDS.length >= 5) {
                                        String prefix = CiscoUtils.force10InterfacePrefix(FIELDS[3]);
                                        String port = FIELDS[4];
                                        portId = prefix + port;
                                    } else {
                                        portId = FIELDS[3];
                                    }
                                    if (info != null) {
                                        // The same port-id parsing serves both sides, and the word
                                        // "Remote" in the line selects remotePortId over
                                        // localPortId.
                                        if (LINE.contains("Remote")) {
                                            info.remotePortId = portId;
                                        } else {
                                            info.localPortId = portId;
                                        }
                                    }
                                }

                                public String getCurrentSection() {
                                    Collection<Object> sectionNames =
                                            CONTEXT.getMap().get(CURRENT_SECTION);
                                    if (!sectionNames.isEmpty()) {
                                        return (String) sectionNames.iterator().next();
                                    }
                                    return null;
                                }
                            })).build();
            // Sections are filled only through the rule actions during this call, so
            // sectionInfoMap is read only after it returns.
            tp.process(new StringReader(lldpNeighbour));
            if (sectionInfoMap.isEmpty()) {
                /**
                 * error in parsing section
                 */
                logger.error("Failed to parse device neighbour info for {}", lldpNeighbour);
            } else if (sectionInfoMap.size() == 1) {
                /**
                 * Single section: the remote chassis id is used only for the Interface section
                 */
                SectionInfo sectionInfo = sectionInfoMap.values().iterator().next();
                // With one section, the neighbour port id is the remote chassis id if the section
                // is Interface and the remote port id otherwise, so a lone non-Interface section
                // still produces a record.
                if (sectionInfoMap.containsKey(INTERFACE)) {
                    deviceNeighborInfos.add(createDeviceNeighbourInfo(sectionInfo, true));
                } else {
                    deviceNeighborInfos.add(createDeviceNeighbourInfo(sectionInfo, false));
                }
                // A missing system name is logged but the record is still kept, carrying a null
                // device id.
                if (sectionInfo.remoteSystemName == null) {
                    logger.error("Remote System Name is null for {}", lldpNeighbour);
                }
            } else {
                /**
                 * Several sections: only the Interface section is used
                 */
                SectionInfo sectionInfo = sectionInfoMap.get(INTERFACE);
                // Several sections with no Interface among them count as a parse failure for the
                // whole block.
                if (sectionInfo == null) {
                    logger.error("Failed to parse device neighbour info for {}", lldpNeighbour);
                } else {
                    deviceNeighborInfos.add(createDeviceNeighbourInfo(sectionInfo, true));
                }
            }
        }
        logger.info("Size of deviceNeighbourInfo Map {}", deviceNeighborInfos.size());
        for (DeviceNeighborInfo info : deviceNeighborInfos) {
            logger.debug("DNI : {}", info);
        }
        return deviceNeighborInfos;
    }

    /**
     * @param useRemoteChassisId use remoteChassisId if true , else use remotePortId
     */
    private DeviceNeighborInfo createDeviceNeighbourInfo(SectionInfo sectionInfo, boolean useRemoteChassisId) {
        // Fields never set during parsing stay null in the record.
        DeviceNeighborInfo deviceNeighborInfo = new DeviceNeighborInfo();
        deviceNeighborInfo.setLocalPortId(sectionInfo.localPortId);
        deviceNeighborInfo.setDeviceId(sectionInfo.remoteSystemName);
        if (useRemoteChassisId) {
            deviceNeighborInfo.setNeighborPortId(sectionInfo.remoteChassisId);
        } else {
            deviceNeighborInfo.setNeighborPortId(sectionInfo.remotePortId);
        }
        return deviceNeighborInfo;
    }

    /**
     * Holds the values parsed for one section of one neighbour block; each field stays null until
     * its matching line is seen.
     */
    private static class SectionInfo {
        public String remoteChassisId;
        public String remotePortId;
        public String remoteSystemName;
        public String localPortId;

        @Override
        public String toString() {
            return "SectionInfo{" +
                    "remoteChassisId='" + remoteChassisId + '\'' +
                    ", remotePortId='" + remotePortId + '\'' +
                    ", remoteSystemName='" + remoteSystemName + '\'' +
                    ", localPortId='" + localPortId + '\'' +
                    '}';
        }
    }

}
