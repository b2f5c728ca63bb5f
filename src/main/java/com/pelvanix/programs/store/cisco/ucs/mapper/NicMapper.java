/*
 * Maps a blade adaptor host Ethernet interface into a bundled switch port, with one member switch
 * port per virtual interface, and attaches the bundle to its server device. map() rejects other
 * entity types, fills the bundle from the parsed AdaptorHostEthIf, then calls addMemberSwitchPorts
 * for each DcxVIf. That method copies bundle values onto the member, files it as active or
 * passive, and stores it. The server device, found two levels up the entity id, gains a reference
 * to the bundle when present, and the bundle is stored last. Every exception is logged and wrapped
 * in a new RuntimeException.
 */
package com.pelvanix.programs.store.cisco.ucs.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.CiscoServerDevice;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.AdaptorHostEthIf;
import com.pelvanix.model.cisco.ucs.DcxVIf;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.ISession;

public class NicMapper extends CiscoUCSEntityMapper<UCSEntityModel> {

    public NicMapper(UCSEntityModel coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
        String vendorId = ((UCSEntityData) coreObj.getDataObject()).getVendorId();
        logger.info(
                "Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(),
                coreObj.getEntityType(),
                vendorId,
                vendorObject.getEntityType());
        try {
            // This is an exact match on the full entity type path; other types are logged and
            // ignored, and nothing is stored for them.
            if (!"topSystem/equipmentChassis/computeBlade/adaptorUnit/adaptorHostEthIf".equals(vendorObject.getEntityType())) {
                logger.error("Nic Mapper invoked for invalid entity {}", vendorObject.getEntityId());
                return;
            }

            BundledSwitchPort bundledSP = getORCreateBSP(coreObj.getObjectGuid());
            updateManagerRef(bundledSP, coreObj, customerId);

            // The name set from vendorId is replaced further down by the adaptor's name.
            bundledSP.setName(vendorId);
            bundledSP.setVendorId(vendorId);
            bundledSP.setSwitchPortType(ISwitchPortBase.SwitchPortType.BLADE_NIC);
            bundledSP.setObjectSubTypesEnum(new ObjectType[] { ObjectType.UCS_BLADE_NIC });
            bundledSP.setPortKey(vendorId);
            AdaptorHostEthIf adaptorHostEthIf = (AdaptorHostEthIf) CommonUtils.parseObject(vendorObject.getEntityData(), AdaptorHostEthIf.class);
            bundledSP.setPhysicalAddress(adaptorHostEthIf.getMac());
            // A non-numeric mtu throws NumberFormatException, which the catch below wraps.
            bundledSP.setMtu(Integer.parseInt(adaptorHostEthIf.getMtu()));
            setStatus(bundledSP, adaptorHostEthIf.getAdminState(), adaptorHostEthIf.getOperState());
            // Connected only when the link state equals "up", ignoring case; any other value
            // leaves the port disconnected.
            bundledSP.setConnected(adaptorHostEthIf.getLinkState().equalsIgnoreCase("up"));

            bundledSP.setAssetIdentifier(adaptorHostEthIf.getName());
            // Name, mtu and both statuses must be set before the loop, because
            // addMemberSwitchPorts copies them onto every member port.
            bundledSP.setName(adaptorHostEthIf.getName());
            for (DcxVIf vif : adaptorHostEthIf.getDcxVIf()) {
                addMemberSwitchPorts(vendorObject, bundledSP, vif);
            }
            // The server device is the ancestor two levels above the host interface
            // (topSystem/equipmentChassis/computeBlade); add this bundledSP to it.
            String fabricID = CiscoUtils.getObjectGuid(vendorObject.getManagerId(), CiscoUtils.getUCSAncestorDn(vendorObject.getEntityId(), 2));
            CiscoServerDevice serverDevice = (CiscoServerDevice) sessionUtils.get(customerId, fabricID, ObjectType.CISCO_SERVER_DEVICE,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (serverDevice != null) {
                serverDevice.addSwitchPort(Reference.createCanonicalRef(bundledSP));
                bundledSP.setDevice(Reference.createCanonicalRef(serverDevice));
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), serverDevice, debugContext);
            }
            // The bundle is stored after setDevice, so its device reference, when a server device
            // was found, is saved with it.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), bundledSP, debugContext);
        } catch (Exception e) {
            logger.error("Exception occurred while processing Adapter Host Interface " + ((UCSEntity) coreObj.getVendorObject()).getEntityId(), e);
            throw new RuntimeException(e);
        }

    }

    private void addMemberSwitchPorts(UCSEntity vendorObject, BundledSwitchPort switchPort, DcxVIf vif) throws Exception {

        // The virtual interface id is written in decimal, matching the GUIDs MacAddTableMapper
        // builds from a Veth port number with the same digits.
        String vifGuid = CiscoUtils.getVirtualCircuitGuid(vendorObject.getManagerId(), Long.toString(vif.getId().longValue()));
        SwitchPort sp = getORCreateSwitchPort(vifGuid);
        updateManagerRef(sp, coreObj, customerId);

        sp.setSwitchPortType(ISwitchPortBase.SwitchPortType.UCS_BLADE_VETH);
        sp.setObjectSubTypesEnum(new ObjectType[] { ObjectType.UCS_BLADE_VETH });
        sp.setVendorId(switchPort.getVendorId());
        sp.setMtu(switchPort.getMtu());
        sp.setAdministrativeStatus(switchPort.getAdministrativeStatus());
        // The copied operational status is always overridden by the operState check below.
        sp.setOperationalStatus(switchPort.getOperationalStatus());
        // For example, a bundle named "eth0" with a virtual interface whose operState is "active"
        // gives the name and port key "eth0-active".
        sp.setName(switchPort.getName() + "-" + vif.getOperState());
        sp.setPortKey(sp.getName()); // vif
        // Any operState beginning with "active" makes the member active; every other value makes
        // it passive, and the bundle lists it in the matching set.
        if (vif.getOperState().startsWith("active")) {
            sp.setOperationalStatus(OperationalStatus.ACTIVE);
            switchPort.addActivePort(Reference.createCanonicalRef(sp));
        } else {
            sp.setOperationalStatus(OperationalStatus.PASSIVE);
            switchPort.addPassivePort(Reference.createCanonicalRef(sp));
        }
        // Each member is stored at once, before map() stores the bundle that references it.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);
    }

}
