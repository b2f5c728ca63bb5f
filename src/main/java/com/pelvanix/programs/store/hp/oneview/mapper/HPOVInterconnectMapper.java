/*
 * Maps an HPOV interconnect onto an HPInterconnect and its switch ports. map splits the entity id
 * on colons: the first part, with the manager host, gives the chassis guid, and the first two
 * parts give the interconnect guid. populateInterconnectInfo parses the JSON entity data, copies
 * model, name, hostname, vendor type and serial, and then for each port loads or creates a switch
 * port, links it to the interconnect in both directions, stores it and collects neighbor info. map
 * then adds the interconnect to the chassis if one is stored, stores the chassis and finally
 * stores the interconnect.
 */
package com.pelvanix.programs.store.hp.oneview.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.DeviceNeighborInfo;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hp.HPChassis;
import com.pelvanix.model.hp.HPInterconnect;
import com.pelvanix.model.hp.oneview.HPOVDeviceNeighbor;
import com.pelvanix.model.hp.oneview.HPOVInterconnect;
import com.pelvanix.model.hp.oneview.HPOVSwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.hp.oneview.HPOVEntityMapper;
import com.pelvanix.programs.utils.SwitchPortUtils;
import com.pelvanix.storage.exceptions.StorageException;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.exception.SessionException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class HPOVInterconnectMapper extends HPOVEntityMapper<UCSEntityModel> {

    private final SwitchPortUtils switchPortUtils;

    public HPOVInterconnectMapper(UCSEntityModel coreObj, ISession session, int customerId,
                                  ListeningExecutorService executor, SwitchPortUtils switchPortUtils) {
        super(coreObj, session, customerId, executor);
        this.switchPortUtils = switchPortUtils;
    }

    @Override public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(),
                ((UCSEntityData) coreObj.getDataObject()).getVendorId(),
                ((UCSEntity) coreObj.getVendorObject()).getEntityType());
        final String managerId = CommonUtils.extractHostname(((UCSEntity) coreObj.getVendorObject()).getManagerId());
        final String entityId = ((UCSEntity) coreObj.getVendorObject()).getEntityId();
        // An id such as "E1:3" gives parts E1 and 3; an id with no colon leaves one part, so
        // parts[1] throws ArrayIndexOutOfBoundsException before the try, and the error is not
        // logged here.
        final String[] parts = entityId.split(":");
        String chassisGuid = CiscoUtils.getObjectGuid(managerId, parts[0]);
        String interconnectGuid = CiscoUtils.getHPVCInterconnectGuid(managerId, parts[0], parts[1]);
        final String entityData = ((UCSEntity) coreObj.getVendorObject()).getEntityData();

        try {
            HPInterconnect hpInterconnect = (HPInterconnect) sessionUtils.get(customerId,
                    interconnectGuid, ObjectType.HP_INTERCONNECT, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (hpInterconnect == null) {
                hpInterconnect = new HPInterconnect();
                hpInterconnect.setObjectGuid(interconnectGuid);
                hpInterconnect.setModelKey(sessionUtils.getOrCreateModelKey(customerId,
                        interconnectGuid, ObjectType.HP_INTERCONNECT));
            }
            updateManagerRef(hpInterconnect, coreObj, customerId);
            // This call stores every port itself, so the ports are stored before the interconnect
            // that lists them.
            populateInterconnectInfo(hpInterconnect, entityData, parts[0], managerId);
            HPChassis chassis = (HPChassis) sessionUtils.get(customerId, chassisGuid,
                    ObjectType.HP_CHASSIS, BaseCoreEntity.PropertyName._canonical.name()).get();
            // With no chassis stored yet, the link is skipped and the interconnect is still
            // stored.
            if (chassis != null) {
                chassis.addInterconnect(Reference.createCanonicalRef(hpInterconnect));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), chassis, debugContext);
            }
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hpInterconnect, debugContext);
        } catch (Exception e) {
            logger.error("Failure while creating HPOV interconnect", e);
            logger.error("Interconnect data received was: {}", entityData);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Every failure is wrapped in a RuntimeException after the raw entity data has been
            // logged.
            throw new RuntimeException(e);
        }

    }

    public void populateInterconnectInfo(final HPInterconnect hpInterconnect, final String entityData,
                                         String enclosureId, String managerId)
            throws ExecutionException, InterruptedException, SessionException, StorageException {
        // The cast assumes the JSON parses to an HPOVInterconnect; anything else throws
        // ClassCastException, which map catches and wraps.
        final HPOVInterconnect hpovInterconnect =
                (HPOVInterconnect) CommonUtils.parseObjectFromJson(entityData);
        hpInterconnect.setModel(hpovInterconnect.getModel());
        hpInterconnect.setName(hpovInterconnect.getName());
        hpInterconnect.setHostname(hpovInterconnect.getHostname());
        final String manufacturer = hpovInterconnect.getManufacturer();
        // Without a manufacturer the vendor type is not touched, so a loaded interconnect keeps
        // its earlier value.
        if (null != manufacturer) {
            final VendorType vendorType = VendorType.getTypeFromVendorName(VendorType.getNormalizedVendorName(manufacturer));
            hpInterconnect.setVendorType(vendorType);
        }
        hpInterconnect.setSerial(hpovInterconnect.getSerial());
        // Built fresh on every call and passed to setNeighbors at the end, so it holds only
        // neighbors found in this data.
        final Set<DeviceNeighborInfo> deviceNeighborInfoSet = new HashSet<>();
        // A null port list throws outside the per-port try and aborts the whole mapping.
        for (HPOVSwitchPort hpovSwitchPort : hpovInterconnect.getPorts()) {
            // Each port has its own try, so a failing port is logged and skipped while the
            // remaining ports are still processed.
            try {
                // Enclosure E1 and port id 5 give E1:5, which feeds the port guid and is also
                // stored as the port's vendor id.
                String coreSwitchPortId = enclosureId + ":" + hpovSwitchPort.getPortId();
                final String portGuid =
                        CiscoUtils.getHPVCPortGuidFromVendorPortId(managerId, coreSwitchPortId);
                final SwitchPort switchPort = (SwitchPort) sessionUtils.get(customerId, portGuid,
                        ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
                // Same load-or-create steps as getORCreateSwitchPort in the base class.
                SwitchPort sp;
                if (switchPort != null) {
                    sp = switchPort;
                    sp.setObjectSubTypesEnum(new ObjectType[]{ObjectType.STANDARD_SWITCH_PORT});
                } else {
                    sp = new SwitchPort();
                    sp.setObjectSubTypesEnum(new ObjectType[]{ ObjectType.STANDARD_SWITCH_PORT });
                    sp.setObjectGuid(portGuid);
                    sp.setModelKey(sessionUtils.getOrCreateModelKey(customerId, portGuid, ObjectType.SWITCH_PORT));
                }
                sp.setName(hpovSwitchPort.getName());
                sp.setVendorId(coreSwitchPortId);
                sp.setConnected(hpovSwitchPort.getLinked());

                HPOVDeviceNeighbor hpovDeviceNeighbor = hpovSwitchPort.getNeighbor();
                DeviceNeighborInfo neighborInfo = new DeviceNeighborInfo();
                logger.info("Setting {} as id for switch port", portGuid);
                // A port without a neighbor adds no neighbor entry, but it is still stored and linked.
                if (hpovDeviceNeighbor != null) {
                    neighborInfo.setLocalPortId(hpovDeviceNeighbor.getLocalPortId());
                    // The device id and neighbor port id go through getCiscoCatalystPortEntityId,
                    // while the local port id is copied unchanged.
                    neighborInfo.setDeviceId(CiscoUtils.getCiscoCatalystPortEntityId(hpovDeviceNeighbor.getDeviceId()));
                    neighborInfo.setNeighborPortId(
                            CiscoUtils.getCiscoCatalystPortEntityId(hpovDeviceNeighbor.getNeighborPortId()));
                    deviceNeighborInfoSet.add(neighborInfo);
                }
                updateManagerRef(sp, coreObj, customerId);
                // The link runs both ways: the port's device points at the interconnect, and the
                // interconnect lists the port.
                sp.setDevice(Reference.createCanonicalRef(hpInterconnect));
                hpInterconnect.addSwitchport(Reference.createCanonicalRef(sp));
                // Each port is stored inside the loop, while the interconnect holding the new
                // references is stored later by map.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
            } catch (Exception e1) {
                logger.error("Error while populating port in interconnect", e1);
                logger.error("Port info was: {}", hpovSwitchPort);
            }
        }
        hpInterconnect.setNeighbors(deviceNeighborInfoSet);
    }
}
