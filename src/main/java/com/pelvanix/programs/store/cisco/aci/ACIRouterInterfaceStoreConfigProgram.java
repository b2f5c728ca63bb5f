/*
 * Maps one ACI router interface vendor object into a canonical RouterInterface, fetched or created
 * in the config store under a GUID from the manager id and vendor id. Vendor strings are converted
 * into typed fields: MTU, speed, administrative and operational status, endpoint IP addresses, a
 * single VLAN and the MAC address. References to the logical router and the bridge domain are then
 * resolved against the config store at the current time. From them it copies in the router device
 * and the bridged layer 2 network. The returned list holds just this one interface.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.aci.ACIRouterInterface;
import com.pelvanix.model.cisco.aci.core.ACIRouterInterfaceCoreEntity;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.cisco.core.aci.ACILayer2Bridge;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ACIRouterInterfaceStoreConfigProgram
        extends BaseACIStoreConfigProgram<ACIRouterInterfaceCoreEntity> {

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected List<IEntity> transform(ACIRouterInterfaceCoreEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(),
                customerId);
        List<IEntity> ret = new ArrayList<IEntity>();

        try {
            ACIRouterInterface aciRouterInterface = newObj.getVendorObject();
            String managerId = aciRouterInterface.getManagerId();

            String routerInterfaceGuid = generateGuid(managerId, aciRouterInterface.getId());
            // When the object already exists, any field skipped below because its vendor value is
            // null or empty keeps the value it already held.
            RouterInterface routerInterface = ConfigStoreUtils.getOrCreateCanonicalObject(configStore,
                    routerInterfaceGuid, customerId, "com.pelvanix.model.core.RouterInterface.config",
                    RouterInterface.class, currentTime);

            // manager relationship
            routerInterface.setManager(getManagerRef(newObj, customerId));

            routerInterface.setName(aciRouterInterface.getName());
            routerInterface.setObjectGuid(routerInterfaceGuid);
            routerInterface.setVendorId(aciRouterInterface.getId());
            routerInterface
                    .setObjectSubTypesEnum(new ObjectType[] { ObjectType.PHYSICAL_ROUTER_INTERFACE });
            routerInterface.setTep(aciRouterInterface.isTEP());

            if (null != aciRouterInterface.getMtu()) {
                // A non-numeric MTU throws NumberFormatException, which is not caught locally and
                // fails the whole transform through the outer catch.
                routerInterface.setMtu(Integer.parseInt(aciRouterInterface.getMtu()));
            }

            if (null != aciRouterInterface.getIfSpeed()) {

                /**
                 * Interface speed value can be like inherit, 10G. For 10G the router interface speed will be 10 * 1000 * 1000 * 1000 bits/sec
                 */
                try {
                    String tempIfSpeed = aciRouterInterface.getIfSpeed();
                    // Only the exact lowercase string "inherit" selects INHERIT; any other value
                    // must end in G to be read as a whole number of gigabits.
                    if ("inherit".equals(tempIfSpeed)) {
                        routerInterface.setIfSpeedStatus(IfSpeedStatus.INHERIT);
                    }
                    else {
                        routerInterface.setIfSpeedStatus(IfSpeedStatus.SET);
                        if (!tempIfSpeed.endsWith("G")) {
                            // This exception, like a non-numeric prefix such as "xG", is caught
                            // just below and only logged, so speed errors never abort the mapping;
                            // the status has already been set to SET at that point.
                            throw new RuntimeException("Unexpected IfSpeed " + tempIfSpeed);
                        }
                        long ifSpeed = Long.parseLong(tempIfSpeed.replace("G", ""));
                        // Converts gigabits to bits per second in long arithmetic: "10G" gives 10
                        // * 10^9 = 10,000,000,000, which would not fit in an int.
                        routerInterface.setIfSpeed(ifSpeed * 1000L * 1000L * 1000L);
                        routerInterface.setIfSpeedStatus(IfSpeedStatus.SET);
                    }

                }
                catch (Exception e) {
                    logger.error("Exception processing router interface speed : " + aciRouterInterface.getIfSpeed(), e);
                }

            }

            routerInterface.setInterfaceName(aciRouterInterface.getName());

            if (NullOrEmpty.isFalse(aciRouterInterface.getAdministrativeStatus())) {
                // The comparison is case-sensitive, so any non-empty value other than "up",
                // including "UP", maps to DOWN; a null or empty status leaves the field untouched.
                if ("up".equals(aciRouterInterface.getAdministrativeStatus())) {
                    routerInterface.setAdministrativeStatus(AdministrativeStatus.UP);
                }
                else {
                    routerInterface.setAdministrativeStatus(AdministrativeStatus.DOWN);
                }
            }

            if (NullOrEmpty.isFalse(aciRouterInterface.getOperationalStatus())) {
                if ("up".equals(aciRouterInterface.getOperationalStatus())) {
                    routerInterface.setOperationalStatus(OperationalStatus.UP);
                }
                else {
                    routerInterface.setOperationalStatus(OperationalStatus.DOWN);
                }
            }

            // The set is rebuilt from scratch on every run and always replaces the stored
            // addresses, even when the vendor list is empty.
            Set<IpAddress> ipAddresses = new HashSet<IpAddress>();

            for (String ipAddr : aciRouterInterface.getIpAddresses()) {
                String[] ipAddrParts = ipAddr.split("/");
                ipAddresses.add(IpAddress.create(ipAddrParts[0], Integer.parseInt(ipAddrParts[1]),
                        IPAddressType.ENDPOINT));
            }
            routerInterface.setIpAddresses(ipAddresses);

            // Assuming there is only one vlan / subinterface
            if (NullOrEmpty.isFalse(aciRouterInterface.getVlans())) {
                // Only the first element the iterator returns is used, and its id is passed as
                // both arguments of Vlan.create; a non-numeric entry throws and fails the
                // transform.
                int vlanId = Integer.parseInt(aciRouterInterface.getVlans().iterator().next());
                routerInterface.setVlan(Vlan.create(vlanId, vlanId));
            }

            if (null != aciRouterInterface.getPhysicalAddress()) {
                routerInterface.setPhysicalAddress(aciRouterInterface.getPhysicalAddress());
            }

            if (null != aciRouterInterface.getContext()) {
                routerInterface.setRouter(getRef(aciRouterInterface.getContext(), customerId));
            }

            /**
             * Setting the router device reference by looking up the router
             */
            if (null != routerInterface.getRouter()) {
                // The logical router is read from the config store as of currentTime; if no such
                // router exists the router device is simply left unset, without a log entry.
                Optional<LogicalRouter> routerOp = ConfigStoreUtils.retrieveCanonicalObject(this.configStore,
                        routerInterface.getRouter().getModelKey(), LogicalRouter.class, this.currentTime);

                if (routerOp.isPresent()) {
                    LogicalRouter router = routerOp.get();
                    routerInterface.setRouterDevice(router.getRouterDevice());
                }
            }

            if (null != aciRouterInterface.getBridgeDomain()) {
                // Unlike the router lookup, a missing bridge is logged as a warning, and the layer
                // 2 network is then left as it was.
                Reference aciLayer2BridgeRef = getRef(aciRouterInterface.getBridgeDomain(), customerId);

                Optional<ACILayer2Bridge> aciLayer2BridgeOp = ConfigStoreUtils.retrieveCanonicalObject(
                        this.configStore, aciLayer2BridgeRef.getModelKey(), ACILayer2Bridge.class,
                        this.currentTime);

                if (aciLayer2BridgeOp.isPresent()) {
                    ACILayer2Bridge aciLayer2Bridge = aciLayer2BridgeOp.get();
                    routerInterface.setLayer2Network(aciLayer2Bridge.getAssociatedBridgedLayer2Network());
                }
                else {
                    logger.warn("No aciLayer2Bridge found for key {}", aciLayer2BridgeRef.getModelKey());
                }
            }

            ret.add(routerInterface);
        }
        catch (Exception e) {
            logger.error("Error in mapping aci router interface", e);
            // Any failure outside the speed block is rethrown unchecked, so no partial interface
            // is returned and the completion log is skipped.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getId(), customerId, ret.size(),
                stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();
        return ret;
    }

    @Override
    protected ACIRouterInterfaceCoreEntity createCoreEntityInstance() {
        return new ACIRouterInterfaceCoreEntity();
    }

}
