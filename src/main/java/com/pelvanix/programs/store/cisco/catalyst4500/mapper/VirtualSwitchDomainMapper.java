/*
 * Maps a switch's virtual-switching text output into canonical objects: a virtual switch domain,
 * the L3 switch device it belongs to, and one cloned device per member switch. map() skips
 * Catalyst 3750 managers. It treats null content, device error text or standalone switch mode as
 * VSS being off; it then appends a change event for any stored domain to sdms and clears the
 * logical flag and domain reference on the L3 device. Otherwise it gets or creates the domain,
 * links it to the L3 device, and runs line rules whose actions set the domain id and, through
 * setMemberRef, the active and standby members. A switch-number line must come before its matching
 * role line, because the number reaches setMemberRef only through the shared vars map.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import static com.pelvanix.model.protobufs.ObjectType.CISCO_L3SWITCH_DEVICE;
import static com.pelvanix.model.protobufs.ObjectType.CISCO_VIRTUAL_SWITCH_DOMAIN;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.text.processor.TextProcessorBuilder.Rule;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.cisco.core.CiscoVirtualSwitchDomain;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps only the caller's event list; coreObj, session, sessionUtils, customerId, debugContext and
 * logger come from the base mapper.
 */
public class VirtualSwitchDomainMapper extends CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

    /**
     * Key in the vars map under which the local switch number waits for its role line.
     */
    private static final String LOCAL_SWITCH_NUMBER = "LOCAL_SWITCH_NUMBER";

    /**
     * Key in the vars map under which the peer switch number waits for its role line.
     */
    private static final String PEER_SWITCH_NUMBER = "PEER_SWITCH_NUMBER";

    /**
     * List owned by the caller; this mapper only appends to it, and only when a stored domain is
     * torn down.
     */
    private final List<SelfDescribingMessageDO> sdms;

    public VirtualSwitchDomainMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
                                     ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor);
        this.sdms = sdms;
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
            coreObj.getObjectGuid(),
            coreObj.getEntityType(),
            coreObj.getDataObject().getVendorId(),
            coreObj.getVendorObject().getEntityType()
        );
        try {
            // For these managers nothing is stored and no event is produced.
            boolean catalyst3750 = CiscoUtils.isCatalyst3750(coreObj.getVendorObject().getManagerType());
            if (catalyst3750) {
                logger.info("VirtualSwitchDomainMapper skipping for Catalyst 3750 {} ", coreObj.getObjectGuid());
                return;
            }
            String content = coreObj.getVendorObject().getEntityData();
            // The null check runs first and the operator short-circuits, so isStandalone never
            // receives null content.
            if (isInvalidContent(content) || isStandalone(content)) {
                logger.info("Invalid content or Standalone mode, VSS Not Enabled");
                // deleteDomain returns null when no domain was stored, so an event is added only
                // for an existing domain.
                SelfDescribingMessageDO m = deleteDomain();
                if (null != m) {
                    sdms.add(m);
                }
                String l3SwitchDeviceObjectGuid = CiscoUtils.getL3SwitchDeviceObjectGuid(coreObj.getVendorObject().getManagerId());
                logger.info("Fetching L3 Switch Device {}", l3SwitchDeviceObjectGuid);
                // The lookup returns a future that is waited on here; a null result means the
                // device is not stored yet, so there is nothing to clean up.
                final CiscoL3SwitchDevice entity = sessionUtils.<CiscoL3SwitchDevice>get(
                    customerId,
                    l3SwitchDeviceObjectGuid, CISCO_L3SWITCH_DEVICE,
                    BaseCoreEntity.PropertyName._canonical.name()
                ).get();
                if (entity != null) {
                    // Tracks whether anything changed so the device is stored only when the
                    // logical flag or the domain reference was actually cleared.
                    boolean updated = false;
                    if (entity.isLogical()) {
                        entity.setLogical(false);
                        updated = true;
                    }
                    if (entity.getSwitchDomain() != null) {
                        entity.setSwitchDomain(null);
                        updated = true;
                    }
                    if (updated) {
                        logger.info("Cisco L3 Switch cleanup for domain ref {}", entity.getObjectGuid());
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity, debugContext);
                    } else {
                        logger.info("Nothing to do");
                    }
                }

                // With VSS off, no domain is created or parsed.
                return;
            } else {
                logger.info("VSS Enabled");
            }

            logger.info("Fetching VS Domain {}", coreObj.getObjectGuid());
            // The domain reuses coreObj's GUID, so repeated runs update the same object instead of
            // creating new ones.
            final CiscoVirtualSwitchDomain domain = (CiscoVirtualSwitchDomain) sessionUtils.getOrCreateObject(customerId,
                coreObj.getObjectGuid(), CISCO_VIRTUAL_SWITCH_DOMAIN, BaseCoreEntity.PropertyName._canonical.name());

            // For example, entity id "sw1" gives "sw1-virtual-switch-domain"; the same string also
            // becomes the vendor id and the asset identifier.
            domain.setName(coreObj.getVendorObject().getEntityId() + "-" + "virtual-switch-domain");
            domain.setVendorId(domain.getName());
            domain.setAssetIdentifier(domain.getName());

            updateManagerRef(domain, coreObj, customerId);

            // One reference to the domain, shared by the logical device and by every member device
            // cloned later.
            final Reference domainRef = sessionUtils.createRefWithName(
                customerId,
                coreObj.getObjectGuid(),
                CISCO_VIRTUAL_SWITCH_DOMAIN,
                domain.getObjectGuid());

            final String l3SwitchDeviceObjectGuid = CiscoUtils.getL3SwitchDeviceObjectGuid(coreObj.getVendorObject().getManagerId());
            logger.info("Fetching L3 Switch Device {} VS Domain {}", l3SwitchDeviceObjectGuid, coreObj.getObjectGuid());
            final CiscoL3SwitchDevice entity = sessionUtils.<CiscoL3SwitchDevice>get(
                customerId,
                l3SwitchDeviceObjectGuid, CISCO_L3SWITCH_DEVICE,
                BaseCoreEntity.PropertyName._canonical.name()
            ).get();
            // entity stays null here; the member rules still set domain members, but setMemberRef
            // then clones no devices.
            if (entity == null) {
                logger.info("Cisco L3 Switch not already present {}", coreObj.getObjectGuid());
            } else {
                // The logical device is marked and back-linked to the domain before parsing, and
                // its references are later copied into member clones.
                entity.setLogical(true);
                domain.setLogicalSwitch(Reference.createCanonicalRef(entity));
                entity.setSwitchDomain(domainRef);
                logger.info("Cisco L3 Switch updated with domain ref {}", entity.getObjectGuid());
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity, debugContext);
            }

            // Carries switch numbers from the "number" lines to the later "operational role"
            // lines; if a role line arrives first, vars.get yields null as the member id.
            final Map<String, String> vars = new HashMap<>();
            TextProcessor tp = new TextProcessorBuilder()
                .rule(new Rule().pattern("Virtual switch domain number").action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        // The sixth field of the matching line becomes the domain id.
                        domain.setDomainId(fields[5]);
                    }
                }))
                .rule(new Rule().pattern("Local switch number").action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        // The fifth field of the matching line is kept as the local switch number.
                        vars.put(LOCAL_SWITCH_NUMBER, fields[4]);
                    }
                }))
                .rule(new Rule().pattern("Local switch operational role").action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        try {
                            // Only the last field decides the role: "active" in any case gives the
                            // active member, and any other value gives the standby member.
                            boolean isActive = "active".equalsIgnoreCase(fields[fields.length - 1]);
                            setMemberRef(vars.get(LOCAL_SWITCH_NUMBER), domain, domainRef, entity, isActive);
                        } catch (Exception e) {
                            // execute declares no checked exceptions, so failures are wrapped; the
                            // outer catch then rethrows them unchanged.
                            throw new RuntimeException(e);
                        }
                    }
                }))

                .rule(new Rule().pattern("Peer switch number").action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        // The fifth field of the matching line is kept as the peer switch number.
                        vars.put(PEER_SWITCH_NUMBER, fields[4]);
                    }
                }))
                .rule(new Rule().pattern("Peer switch operational role").action(new Action() {
                    @Override
                    public void execute(String[] fields, String line, int lineNum) {
                        try {
                            boolean isActive = "active".equalsIgnoreCase(fields[fields.length - 1]);
                            setMemberRef(vars.get(PEER_SWITCH_NUMBER), domain, domainRef, entity, isActive);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }))
                .build();

            // The domain is stored only after parsing, so its domain id and member references are
            // included.
            tp.process(new StringReader(content));
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), domain, debugContext);
        } catch (Exception e) {
            // Runtime exceptions, including those from rule actions, propagate as they are; only
            // checked exceptions are wrapped with the formatted message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                coreObj.getEntityType(),
                "com.pelvanix.model.core.CiscoL3SwitchDevice.config",
                e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    private void setMemberRef(String id, CiscoVirtualSwitchDomain domain, Reference domainRef, CiscoL3SwitchDevice entity,
                              boolean active)
        throws Exception {
        // Records the switch number as the active or standby member id on the domain.
        domain.setMemberId(id, active);
        // The left value is the GUID used for the member device from now on, and the right value
        // is an older GUID whose stored id may be carried over.
        final Pair<String, String> guidPair = CiscoUtils.getDomainL3DeviceMemberGuid(coreObj.getVendorObject().getManagerId(), id, active);
        // Runs before the member device is fetched or created under newGuid, so any carried-over
        // id is already in the config store.
        associateNewGuidWithOldId(guidPair);
        final String newGuid = guidPair.getLeft();
        // The member reference points at the new GUID and is named with the switch number.
        final Reference ref = sessionUtils.createRefWithName(customerId, newGuid, CISCO_L3SWITCH_DEVICE,
            id);
        if (active)
            domain.setActiveMember(ref);
        else
            domain.setStandbyMember(ref);

        // Member devices are cloned only when the logical device was found, because their fields
        // are copied from it.
        if (entity != null) {
            storeDomainL3DeviceMember(entity, newGuid, id, domainRef);
        }
    }

    /**
     * If the new member guid has no stored id yet, reuses the id stored for the old guid.
     * Failures are only logged.
     */
    private void associateNewGuidWithOldId(Pair<String, String> guidPair) {
        String newGuid = guidPair.getLeft();
        String oldGuid = guidPair.getRight();
        try {
            // Carry-over happens only when the new GUID has no id yet, so an existing mapping is
            // never replaced.
            Long newId = session.getConfigStore().getObjectId(customerId, newGuid).get();
            if (newId == null) {
                Long oldId = session.getConfigStore().getObjectId(customerId, oldGuid).get();
                if (oldId != null) {
                    session.getConfigStore().associateGUIDWithId(customerId, newGuid, oldId).get();
                    logger.info("Associated id: {} with new guid: {} and old guid: {} for customerId: {}",
                            oldId, newGuid, oldGuid, customerId);
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so mapping goes on with whatever id the new GUID
            // already has.
            logger.error(String.format("Could not associate new guid %s with id of old guid %s for customerId %d", newGuid, oldGuid, customerId), e);
        }
    }

    private void storeDomainL3DeviceMember(CiscoL3SwitchDevice logicalDevice, String guid, String switchId,
                                           Reference domainRef)
        throws Exception {
        logger.info("Creating L3 Switch {}", guid);
        // Keyed by the member GUID, so rerunning the mapping updates the same member device.
        CiscoL3SwitchDevice cloned = (CiscoL3SwitchDevice) sessionUtils.getOrCreateObject(customerId, guid,
            CISCO_L3SWITCH_DEVICE, PropertyName._canonical.name());

        updateManagerRef(cloned, coreObj, customerId);

        cloned.setRouterDevice(logicalDevice.getRouterDevice());
        cloned.setNetworkManagementStack(logicalDevice.getNetworkManagementStack());
        // Identity fields get the switch number as a suffix; for example, name "core" and switch
        // "2" give "core-2", which is also used as the asset identifier.
        cloned.setName(logicalDevice.getName() + "-" + switchId);
        cloned.setHostname(logicalDevice.getHostname() + "-" + switchId);
        cloned.setVendorId(logicalDevice.getVendorId() + "-" + switchId);
        cloned.setAssetIdentifier(cloned.getName());
        cloned.setSwitchDomain(domainRef);
        cloned.setSubTypes(logicalDevice.getSubTypes());
        cloned.setModel(logicalDevice.getModel());
        cloned.setSerial(logicalDevice.getSerial());
        cloned.setVendor(logicalDevice.getVendor());
        cloned.setOsFullName(logicalDevice.getOsFullName());
        cloned.setVersion(logicalDevice.getVersion());

        // Ports whose name yields this switch number are moved to the clone. A stored port gets
        // its device reference changed and is saved, and the reference is added to the clone even
        // when the port is not found in storage.
        for (Reference ref : logicalDevice.getSwitchPorts()) {
            if (switchId.equals(CiscoUtils.getSwitchIdFromPortId(ref.getName()))) {

                SwitchPort sp = (SwitchPort) sessionUtils.get(customerId,
                    ref.getObjectGuid(),
                    ObjectType.SWITCH_PORT,
                    PropertyName._canonical.name())
                    .get();
                if (sp != null) {
                    sp.setDevice(Reference.createCanonicalRef(cloned));
                    session.store(customerId, PropertyName._canonical.name(), sp, debugContext);
                }

                cloned.addSwitchPort(ref);

            }
        }
        try {
            // Checked exceptions from storing the clone are wrapped, so they leave setMemberRef as
            // runtime exceptions.
            session.store(customerId, PropertyName._canonical.name(), cloned, debugContext);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isInvalidContent(String content) {
        if (content == null) {
            return true;
        }
        // Content that holds the device's error text counts as having no VSS data.
        return content.contains("Invalid input detected");
    }

    private boolean isStandalone(String content) {
        // A one-element array, because the anonymous action can only write to an effectively final
        // variable.
        final Boolean[] retVal = {false};
        TextProcessor tp = new TextProcessorBuilder()
            .rule(new Rule().pattern("[Ss]witch [Mm]ode").action(new Action() {
                @Override
                public void execute(String[] fields, String line, int lineNum) {
                    // Any "switch mode" line that contains "standalone" in any case sets the flag,
                    // and the flag is never cleared afterwards.
                    if (line.toLowerCase().contains("standalone")) {
                        retVal[0] = true;
                    }
                }
            }))
            .build();
        tp.process(new StringReader(content));
        return retVal[0];
    }

    /**
     * Builds an inventory change event for the stored domain and its members,
     * or returns null if no domain is stored.
     */
    private SelfDescribingMessageDO deleteDomain()
        throws Exception {
        // The lookup uses coreObj's GUID, the same GUID under which map() creates the domain.
        CiscoVirtualSwitchDomain domain = (CiscoVirtualSwitchDomain) sessionUtils.get(customerId, coreObj.getObjectGuid(),
            ObjectType.CISCO_VIRTUAL_SWITCH_DOMAIN, PropertyName._canonical.name()).get();
        if (domain != null) {
            // Keys in order: the domain first, then the active member and the standby member when
            // each is set.
            List<String> objects = Lists.newArrayList();
            objects.add(domain.getModelKey().getKey());
            if (domain.getActiveMember() != null) {
                objects.add(domain.getActiveMember().getModelKey().getKey());
            }
            if (domain.getStandbyMember() != null) {
                objects.add(domain.getStandbyMember().getModelKey().getKey());
            }

            // The event's hash key is the domain key, its timestamp is the session start time, and
            // its payload is the key list serialized to JSON bytes.
            SelfDescribingMessageDO.Builder b = SelfDescribingMessageDO.newBuilder()
                .setType("com.pelvanix.model.inventory.change")
                .setSourceId(getClass().getName())
                .setCustomerId(domain.getModelKey().getCustomerId())
                .setHashKey(domain.getModelKey().getKey())
                .setTimestamp(session.getSessionInitTime())
                .addPayloads(ByteString.copyFrom(CommonUtils.serializeToJson(objects).getBytes()));
            return b.build();
        }
        return null;
    }
}
