/*
 * Turns one vendor PAN interface record into a canonical RouterInterface. transform loads or
 * creates the interface by a GUID built from the manager hostname and the vendor entity id, then
 * fills references to its VRF, router device and security zone, its VLAN, name, IPv4 address, MAC,
 * duplex, status and speed. The VRF and router device GUIDs use the same RouterGuidUtils calls as
 * the logical device program, so these references meet the LogicalRouter and RouterDevice objects
 * that program builds. Each reference setter clears its field before writing a new value.
 */
package com.pelvanix.programs.store.pan.physical;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.pan.PanInterface;
import com.pelvanix.model.pan.PanInterfaceEntity;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.core.PANInterfaceCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.firewall.GenericFirewallRoutingHelper;
import com.pelvanix.programs.store.pan.BasePANStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;

public class PANLogicalInterfaceStoreConfigProgram extends
        BasePANStoreConfigProgram<PANInterfaceCoreEntity> {

    @Override
    protected List<IEntity> transform(PANInterfaceCoreEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {} entityId {}", this.getClass(), customerId,
                newObj.getVendorObject().getEntityId());
        List<IEntity> ret = new ArrayList<IEntity>();
        // Created fresh for each call, so VLAN ids that setVlan tracks are not shared between
        // interfaces; setVlan also receives ret.
        Set<Integer> vlanIDs = new HashSet<>();
        try {
            PanInterfaceEntity panInterfaceEntity = newObj.getVendorObject();
            PanInterface interfaceVendor = panInterfaceEntity.getEntity();
            String managerId = CommonUtils.extractHostname(panInterfaceEntity.getManagerId());
            String entityGuid = generateGuid(managerId, panInterfaceEntity.getEntityId());
            RouterInterface panLogicalInterface = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, entityGuid,
                    customerId, "com.pelvanix.model.core.RouterInterface.config", RouterInterface.class, currentTime);
            RouterInterfaceHelper.cloneWithIp(panLogicalInterface);
            panLogicalInterface.setManager(getManagerRef(newObj, customerId));
            panLogicalInterface.setObjectGuid(entityGuid);
            // The VRF and zone setters run only when the vendor reference is present, while the
            // router device setter always runs.
            PanReference virtualRouter = interfaceVendor.getVirtualRouter();
            if (virtualRouter != null) {
                setVrf(customerId, virtualRouter.getEntityId(), managerId, panLogicalInterface);
            }
            setRouterDevice(customerId, interfaceVendor.getLogicalDevice().getEntityId(), managerId,
                    panLogicalInterface);
            PanReference panZone = interfaceVendor.getPanZone();
            if (panZone != null) {
                setZone(customerId, panZone.getEntityId(), managerId, panLogicalInterface);
            }
            GenericFirewallRoutingHelper.setVlan(customerId, session, interfaceVendor.getTag(),
                    panLogicalInterface, ret, vlanIDs);
            panLogicalInterface.setInterfaceName(interfaceVendor.getName());
            setIpAddress(interfaceVendor, panLogicalInterface);
            panLogicalInterface.setName(interfaceVendor.getName());
            panLogicalInterface.setObjectSubTypesEnum(new ObjectType[] { ObjectType.PAN_ROUTER_INTERFACE });
            panLogicalInterface.setPhysicalAddress(interfaceVendor.getMac());
            panLogicalInterface.setDuplex(CiscoUtils.getDuplexType(interfaceVendor.getDuplex()));
            // Status is only written when NullOrEmpty.isFalse accepts the state string. UP also
            // sets the administrative status to UP and marks the interface connected; DOWN marks
            // it not connected and leaves the administrative status as it was; any other mapped
            // status is stored with neither change.
            if (NullOrEmpty.isFalse(interfaceVendor.getState())) {
                if (OperationalStatus.UP.equals(CiscoUtils.getOperationalStatus(interfaceVendor.getState()))) {
                    panLogicalInterface.setOperationalStatus(CiscoUtils.getOperationalStatus(interfaceVendor
                            .getState()));
                    panLogicalInterface.setAdministrativeStatus(AdministrativeStatus.UP);
                    panLogicalInterface.setConnected(true);
                } else if (OperationalStatus.DOWN
                        .equals(CiscoUtils.getOperationalStatus(interfaceVendor.getState()))) {
                    panLogicalInterface.setOperationalStatus(OperationalStatus.DOWN);
                    panLogicalInterface.setConnected(false);
                } else {
                    panLogicalInterface.setOperationalStatus(CiscoUtils.getOperationalStatus(interfaceVendor.getState()));
                }
            }
            // A numeric speed is scaled by one million, so "1000" becomes 1,000,000,000 with
            // status SET; a string matching the AUTO value in any case sets status AUTO without a
            // speed; anything else, null included, leaves speed untouched. A value NumberUtils
            // accepts but Long.parseLong rejects, such as "1.5", lands in the catch and sets speed
            // to -1.
            try {
                if (!NumberUtils.isNumber(interfaceVendor.getSpeed())) {
                    if (IfSpeedStatus.AUTO.getValue().equalsIgnoreCase(interfaceVendor.getSpeed())) {
                        panLogicalInterface.setIfSpeedStatus(IfSpeedStatus.AUTO);
                    }
                } else {
                    long ifSpeed = Long.parseLong(interfaceVendor.getSpeed());
                    panLogicalInterface.setIfSpeed(ifSpeed * 1000 * 1000);
                    panLogicalInterface.setIfSpeedStatus(IfSpeedStatus.SET);
                }
            } catch (Exception e) {
                panLogicalInterface.setIfSpeed(-1L);
                logger.debug("Got unknown IfSpeedBps: {}", interfaceVendor.getSpeed());
            }
            ret.add(panLogicalInterface);
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones,
            // so the caller only sees unchecked failures.
            logger.error("Error in mapping pan zone", e);
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(),
                customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();

        return ret;
    }

    /**
     * Clears the router reference, then points it at the LogicalRouter whose GUID passes the
     * manager hostname twice with the VRF id, the same form the logical device program uses for
     * its VRF references.
     */
    private void setVrf(int customerId, String vrfId, String managerId, RouterInterface panLogicalInterface) {
        panLogicalInterface.setRouter(null);
        if (vrfId != null) {
            String vrfGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, managerId, vrfId);
            panLogicalInterface.setRouter(ProgramUtils.createCanonicalRef(configStore, customerId, vrfGuid,
                    LogicalRouter.ENTITY_TYPE));
        }
    }

    /**
     * Builds the router device GUID from the manager hostname and the logical device's entity id,
     * which is how the logical device program names the RouterDevice it creates.
     */
    private void setRouterDevice(int customerId, String routerDeviceId, String managerId,
            RouterInterface panLogicalInterface) {
        panLogicalInterface.setRouterDevice(null);
        if (routerDeviceId != null) {
            String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, routerDeviceId);
            panLogicalInterface.setRouterDevice(ProgramUtils.createCanonicalRef(configStore, customerId,
                    routerDeviceGuid, RouterDevice.ENTITY_TYPE));
        }
    }

    /**
     * Zone references use a GUID from generateGuid with the manager hostname and are typed as a
     * PAN security zone config.
     */
    private void setZone(int customerId, String zoneId, String managerId, RouterInterface panLogicalInterface) {
        panLogicalInterface.setZone(null);
        if (zoneId != null) {
            String zoneGuid = generateGuid(managerId, zoneId);
            panLogicalInterface.setZone(ProgramUtils.createCanonicalRef(configStore, customerId, zoneGuid,
                    "com.pelvanix.model.core.PANSecurityZone.config"));
        }
    }

    private void setIpAddress(PanInterface interfaceVendor, RouterInterface panLogicalInterface) {
        panLogicalInterface.setIpAddresses(null);
        String cidr = interfaceVendor.getIpCidr();
        if (cidr != null) {
            if (IpAddressUtils.isIPv4CIDR(cidr)) {
                String[] parts = cidr.split("/");
                // A CIDR whose split does not give exactly two parts leaves the addresses null.
                if (parts.length == 2) {
                    IpAddress ipAddress = IpAddress.create(parts[0], Integer.parseInt(parts[1]),
                            IPAddressType.ENDPOINT);
                    panLogicalInterface.setIpAddresses(Sets.newHashSet(ipAddress));
                }
            } else {
                logger.warn("{} is not an IPv4 cidr pattern hence IP Address won't be set to pan logical interface",
                        cidr);
            }
        }
    }

    @Override
    protected PANInterfaceCoreEntity createCoreEntityInstance() {
        return new PANInterfaceCoreEntity();
    }
}
