/*
 * Copies a switch's CDP or LLDP neighbour table onto the stored Cisco L3 switch device, then
 * splits it between the members of the matching virtual switch domain. Subclasses only parse the
 * vendor entity's raw content into DeviceNeighborInfo entries. map() locates the device and domain
 * from the vendor object's manager id and replaces the device's neighbours. It then adds each
 * neighbour to the active or standby member whose switch id matches the neighbour's local port.
 * All reads and stores use the session, sessionUtils and debugContext fields available to this
 * mapper.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.cisco.core.CiscoVirtualSwitchDomain;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.List;

public abstract class AbstractCdpLldpNeighborsMapper extends  CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

    public AbstractCdpLldpNeighborsMapper(CiscoL3SwitchEntity coreObj, ISession session,
                                          int customerId, ListeningExecutorService executor) {
        super(coreObj,session, customerId,executor);
    }

    @Override
    public void map() {

        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(),
                coreObj.getEntityType(),
                ((CiscoL3SwitchEntityData)coreObj.getDataObject()).getVendorId(),
                coreObj.getVendorObject().getEntityType());
        try {
            // The raw entity data is passed unchanged to getNeighbors.
            String content = coreObj.getVendorObject().getEntityData();
            // The device GUID and, further down, the domain GUID are both derived from the vendor
            // object's manager id.
            String l3SwitchDeviceObjectGuid=
                    CiscoUtils.getL3SwitchDeviceObjectGuid(coreObj.getVendorObject().getManagerId());
            logger.debug("Fetching L3 Switch Device {} CDP {}", l3SwitchDeviceObjectGuid, coreObj.getObjectGuid());
            CiscoL3SwitchDevice device =
                    sessionUtils.<CiscoL3SwitchDevice>get(customerId,
                            l3SwitchDeviceObjectGuid,
                            ObjectType.CISCO_L3SWITCH_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
            // Without the device, nothing is parsed or stored; the method logs and returns
            // normally.
            if (device == null) {
                logger.info("Cisco L3 Switch not already present {} - cannot update neighbor info ",
                        coreObj.getObjectGuid());
                return;
            }
            List<DeviceNeighborInfo> neighbors =  getNeighbors(content);
            // The parsed list replaces the previous neighbour set rather than merging with it, and
            // copying into a HashSet drops equal entries.
            device.setNeighbors(new HashSet<>(neighbors));
            // The device is stored before the domain lookup, so it keeps its new neighbours even
            // when the domain turns out to be missing.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), device, debugContext);

            // Get Virtual switch
            String domainGuid = CiscoUtils.getVirtualSwitchDomainId(coreObj.getVendorObject().getManagerId());
            logger.debug("Fetching VS Domain {}", domainGuid);
            CiscoVirtualSwitchDomain domain = sessionUtils
                    .<CiscoVirtualSwitchDomain>get(customerId, domainGuid,
                            ObjectType.CISCO_VIRTUAL_SWITCH_DOMAIN,
                            BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (domain == null) {
                logger.warn("VirtualSwitchDomain not present {}", domainGuid);
                return;
            }
            // Either member reference may be absent; a member left null receives no neighbours and
            // is not stored.
            CiscoL3SwitchDevice active = null;
            if (domain.getActiveMember() != null) {
                active = (CiscoL3SwitchDevice) session.get(domain.getActiveMember().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
            }

            CiscoL3SwitchDevice passive = null;
            if (domain.getStandbyMember() != null) {
                passive = (CiscoL3SwitchDevice) session.get(domain.getStandbyMember().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
            }

            // Account for missing entity among vs
            if (active != null || passive != null) {
                // Iterates the set just stored. For example, a neighbour whose local port yields
                // the switch id equal to domain.getActiveId() goes to active, one matching only
                // getStandbyId() goes to passive, and one matching neither stays on the device
                // only.
                for (DeviceNeighborInfo neighbor : device.getNeighbors()) {
                    // Get the Switch ID and check if its present in vsd or not
                    String switchId = CiscoUtils.getSwitchIdFromPortId(neighbor.getLocalPortId());
                    logger.info("Adding neighbor {} to switch {}", neighbor.getLocalPortId(), switchId);
                    // Because of the else-if, a neighbour goes to at most one member, and the
                    // active member is checked first.
                    if (active != null && domain.getActiveId().equals(switchId)) {
                        active.addNeighbor(neighbor);
                    } else if (passive != null && domain.getStandbyId().equals(switchId)) {
                        passive.addNeighbor(neighbor);
                    }
                }
            }

            // Members are stored only after all neighbours have been assigned, and each only if it
            // was loaded.
            if (active != null) session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                    active, debugContext);
            if (passive != null) session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                    passive, debugContext);
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped in a
            // RuntimeException whose message names the vendor type and the canonical device type.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s] error [%s]",
                    coreObj.getEntityType(), "com.pelvanix.model.core.CiscoL3SwitchDevice.config", e.getMessage());
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }

    }

    /**
     * Implementations turn the vendor entity's raw content into neighbour entries. The result is
     * copied into a set, and any exception thrown here goes through map()'s catch.
     */
    abstract protected List<DeviceNeighborInfo> getNeighbors(String neighborContent);
}
