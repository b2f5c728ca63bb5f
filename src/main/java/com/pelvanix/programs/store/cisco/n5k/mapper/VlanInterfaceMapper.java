/*
 * Builds or updates the canonical router interface for one VLAN interface from the vendor object's
 * XML, then makes sure the router device of the same manager references it. The XML row is
 * reflected into an InterfaceVlan, whose fields supply the bridged interface name, MAC, address,
 * MTU, states and speed. The interface is stored first, then the router device is read back and
 * stored again only when the reference has to be added. Empty content is only logged, and any
 * checked failure is rethrown as a RuntimeException.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.n5k.InterfaceVlan;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.storage.session.ISession;

public class VlanInterfaceMapper extends CiscoN5KEntityMapper<N5KEntity> {
    public VlanInterfaceMapper(N5KEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    public void map() {
        com.pelvanix.model.cisco.n5k.N5KEntity vendorObject = (com.pelvanix.model.cisco.n5k.N5KEntity)coreObj.getVendorObject();
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
                coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), vendorObject.getEntityType());

        try {
            String content = vendorObject.getEntityData();
            // Empty or missing content is only logged, so no interface is created or stored for
            // this object.
            if (NullOrEmpty.isTrue(content)) {
                logger.error("VlanInterface content is empty for vendor object {} type {} vendor id {} Underlying type {}",
                        coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(), vendorObject.getEntityType());
            } else {
                InterfaceVlan svi =new InterfaceVlan();

                // The XPath matches TABLE_interface and ROW_interface by element name, so
                // namespace prefixes in the reply do not stop the match.
                XMLUtils.reflectAndPopulate(svi, "//*[name() = 'TABLE_interface']/*[name() = 'ROW_interface']", content);

                String managerId = vendorObject.getManagerId();
                String vlanInterfaceName = svi.getInterface();
                String bridgedVlanIfName = VlanBridgingService.getBridgedVlanInterfaceName(vlanInterfaceName, managerId);

                String riGuid = CiscoUtils.getObjectGuid(managerId, bridgedVlanIfName);

                // Fetching an existing canonical interface before creating one means repeated runs
                // update the same object rather than adding another.
                RouterInterface routerInterface = sessionUtils.getOrCreateObject(customerId, riGuid, ObjectType.ROUTER_INTERFACE, BaseCoreEntity.PropertyName._canonical.name());

                RouterInterfaceHelper.cloneWithIp(routerInterface);
                routerInterface.setObjectSubTypesEnum(new ObjectType[]{ObjectType.PHYSICAL_ROUTER_INTERFACE});
                routerInterface.setVendorId(bridgedVlanIfName);
                updateManagerRef(routerInterface, vendorObject.getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);

                routerInterface.setPhysicalAddress(svi.getSviMac().trim());

                String cidr = svi.getCidr();

                String[] parts = cidr.split("/");
                if (parts.length == 2) {
                    RouterInterfaceHelper.addIpAddress(parts[0], Integer.parseInt(parts[1]), routerInterface);
                }

                routerInterface.setName(bridgedVlanIfName);
                routerInterface.setInterfaceName(bridgedVlanIfName);

                // The asset identifier is the name just set, which is the bridged interface name.
                routerInterface.setAssetIdentifier(routerInterface.getName());
                routerInterface.setMtu(svi.getSviMtu());
                // Only the exact trimmed text "up" counts as up; any other value gives DOWN, and
                // the connected flag follows the line protocol in the same way.
                routerInterface.setAdministrativeStatus(svi.getSviAdminState().trim().equals("up") ? AdministrativeStatus.UP : AdministrativeStatus.DOWN);
                routerInterface.setOperationalStatus(svi.getSviLineProto().trim().equals("up") ? OperationalStatus.UP : OperationalStatus.DOWN);
                routerInterface.setConnected(svi.getSviLineProto().trim().equals("up"));

                // The long literal makes the product a long, so a bandwidth of 10000000 becomes
                // 10000000000 without int overflow.
                routerInterface.setIfSpeed(svi.getSviBw() * 1000L);
                routerInterface.setIfSpeedStatus(IfSpeedStatus.SET);

                // The manager id is passed as both arguments, so the device guid depends on the
                // manager alone.
                String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, managerId);
                routerInterface.setRouterDevice(sessionUtils.createRef(customerId, routerDeviceGuid, ObjectType.ROUTER_DEVICE));
                // The interface is stored before the device is looked up, so it persists even when
                // no router device exists for the manager.
                session.store(customerId,  BaseCoreEntity.PropertyName._canonical.name(), routerInterface, debugContext);

                RouterDevice routerDevice = (RouterDevice) sessionUtils.get(customerId, routerDeviceGuid, ObjectType.ROUTER_DEVICE,  BaseCoreEntity.PropertyName._canonical.name()).get();

                // Without a stored device the interface keeps its device reference but is added to
                // no device's interface list.
                if (routerDevice != null) {
                    Reference routerInterfaceRef = Reference.createCanonicalRefWithName(routerInterface);
                    // The membership check keeps the device from collecting duplicate references
                    // and skips the second store when the interface is already linked.
                    if ( !routerDevice.hasRouterInterface(routerInterfaceRef)) {
                        routerDevice.addRouterInterface(routerInterfaceRef);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, debugContext);
                    }
                }
            }
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with a message
            // naming the InterfaceVlan class and the target type.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
                    InterfaceVlan.class, "com.pelvanix.model.core.RouterInterface.config");
            logger.error(msg);
            throw new RuntimeException(msg, e
            );
        }

    }
}
