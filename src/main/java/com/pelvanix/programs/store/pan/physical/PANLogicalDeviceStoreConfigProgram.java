/*
 * Turns one vendor PAN logical device record into canonical config entities: a PANLogicalDevice
 * and, when the device lists virtual routers, a RouterDevice. transform derives every GUID from
 * the manager hostname plus a vendor entity id, loads or creates the canonical logical device
 * through ConfigStoreUtils, then fills its manager, name, device, virtual system, router device
 * and device group references from the private helpers. The RouterDevice points back at the
 * logical device and reuses its device set, so devices must be filled in before it is built. Any
 * failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.pan.physical;

import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.pan.PanLogicalDevice;
import com.pelvanix.model.pan.PanLogicalDeviceEntity;
import com.pelvanix.model.pan.PanReference;
import com.pelvanix.model.pan.core.PANLogicalDevice;
import com.pelvanix.model.pan.core.PANLogicalDeviceCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.pan.BasePANStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

public class PANLogicalDeviceStoreConfigProgram extends
        BasePANStoreConfigProgram<PANLogicalDeviceCoreEntity> {

    /**
     * Returns the RouterDevice first, if one was built, then the logical device; a normal return
     * always holds the logical device, since any failure rethrows instead.
     */
    @Override
    protected List<IEntity> transform(PANLogicalDeviceCoreEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {} entityId {}", this.getClass(), customerId,
                newObj.getVendorObject().getEntityId());
        List<IEntity> ret = new ArrayList<IEntity>();
        try {
            PanLogicalDeviceEntity logicalDeviceEntity = newObj.getVendorObject();
            PanLogicalDevice logicalDevice = logicalDeviceEntity.getEntity();
            // The manager id is cut down to its hostname, which is also what the interface program
            // passes when it builds its router device and VRF GUIDs.
            String managerId = CommonUtils.extractHostname(logicalDeviceEntity.getManagerId());
            String entityGuid = generateGuid(managerId, logicalDeviceEntity.getEntityId());
            PANLogicalDevice logicalDeviceData = ConfigStoreUtils.getOrCreateCanonicalObject(configStore, entityGuid,
                    customerId, PANLogicalDevice.ENTITY_TYPE, PANLogicalDevice.class, currentTime);
            logicalDeviceData.setManager(getManagerRef(newObj, customerId));
            logicalDeviceData.setName(logicalDevice.getName());
            logicalDeviceData.setObjectGuid(entityGuid);
            // Devices are filled in before getRouterDevice runs because that method copies
            // getDevices() into the router device's associated devices; moving this later would
            // hand the router device an outdated or null set.
            logicalDeviceData.setDevices(null);
            logicalDeviceData.setDevices(getDeviceRefs(customerId, logicalDevice, managerId));
            logicalDeviceData.setVirtualSystems(null);
            logicalDeviceData.setVirtualSystems(getVsysRefs(customerId, logicalDevice, managerId));
            // Null when the vendor device lists no virtual routers; then no router device
            // reference is written and only the logical device is returned.
            RouterDevice routerDevice = getRouterDevice(customerId, logicalDevice, managerId, logicalDeviceData);
            if (routerDevice != null) {
                logicalDeviceData.setRouterDevice(ProgramUtils.createCanonicalRef(configStore, customerId,
                        routerDevice.getObjectGuid(), RouterDevice.ENTITY_TYPE));
                ret.add(routerDevice);
            }
            List<PanReference> deviceGroup = logicalDevice.getDeviceGroups();
            setDeviceGroups(customerId, managerId, logicalDeviceData, deviceGroup);
            ret.add(logicalDeviceData);
        } catch (Exception e) {
            logger.error("Error in mapping pan logical device", e);
            // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones in
            // a RuntimeException, so callers only see unchecked failures.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", this.getClass(),
                customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        stopwatch.stop();

        return ret;
    }

    /**
     * Clears both the device group set and the single device group field; only a non-null vendor
     * list rebuilds the set as named references, so a null list leaves both null and an empty list
     * gives an empty set.
     */
    private void setDeviceGroups(int customerId, String managerId, PANLogicalDevice logicalDeviceData,
            List<PanReference> deviceGroups) {
        logicalDeviceData.setDeviceGroups(null);
        logicalDeviceData.setDeviceGroup(null);
        if (deviceGroups != null) {
            SessionUtils sessionUtils = new SessionUtils(session);
            Set<Reference> deviceGroupRefs = new HashSet<>();
            deviceGroups.forEach(deviceGroup -> {
                String deviceGroupGuid = generateGuid(managerId, deviceGroup.getEntityId());
                deviceGroupRefs.add(sessionUtils.createRefWithName(customerId, deviceGroupGuid,
                        ObjectType.PAN_DEVICE_GROUP, deviceGroup.getName()));

            });
            logicalDeviceData.setDeviceGroups(deviceGroupRefs);
        }
    }

    /**
     * Its GUID comes from RouterGuidUtils with the manager hostname and the logical device's
     * entity id, the same pair the interface program uses for its router device reference, so
     * interfaces on this device point at this object.
     */
    private RouterDevice getRouterDevice(int customerId, PanLogicalDevice logicalDevice, String managerId,
            PANLogicalDevice logicalDeviceData) {
        List<PanReference> virtualRouters = logicalDevice.getVirtualRouters();
        if (!virtualRouters.isEmpty()) {
            RouterDevice routerDevice = new RouterDevice();
            String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, logicalDevice.getEntityId());
            routerDevice.setName(logicalDevice.getName());
            routerDevice.setObjectGuid(routerDeviceGuid);
            routerDevice.setLogicalDevice(ProgramUtils.createCanonicalRef(configStore, customerId,
                    logicalDeviceData.getObjectGuid(), PANLogicalDevice.ENTITY_TYPE));
            routerDevice.setAssociatedDevices(logicalDeviceData.getDevices());
            // Lists.transform returns a lazy view, so the references are only created when the
            // HashSet below copies it; each VRF GUID passes the manager hostname twice, matching
            // the interface program's VRF GUID.
            List<Reference> vrfRefs = Lists.transform(virtualRouters, new Function<PanReference, Reference>() {
                @Override
                @Nullable
                public Reference apply(@NotNull PanReference input) {
                    String vrfGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, managerId, input.getEntityId());
                    return ProgramUtils.createCanonicalRef(configStore, customerId, vrfGuid,
                            LogicalRouter.ENTITY_TYPE);
                }
            });
            routerDevice.setLogicalRouters(new HashSet<>(vrfRefs));
            routerDevice.setObjectSubTypesEnum(new ObjectType[] { ObjectType.PAN_ROUTER_DEVICE });
            return routerDevice;
        }
        return null;
    }

    private Set<Reference> getVsysRefs(int customerId, PanLogicalDevice logicalDevice, String managerId) {
        Set<Reference> vsysRefs = new HashSet<>();
        for (PanReference ref : logicalDevice.getVirtualSystems()) {
            Reference vsysRef = ProgramUtils.createCanonicalRef(configStore, customerId,
                    generateGuid(managerId, ref.getEntityId()), "com.pelvanix.model.core.PANVirtualSystem.config");
            vsysRefs.add(vsysRef);
        }
        return vsysRefs;
    }

    /**
     * The entity type is chosen once from the logical device's type, so every member device gets
     * the same type.
     */
    private Set<Reference> getDeviceRefs(int customerId, PanLogicalDevice logicalDevice, String managerId) {
        Set<Reference> refSet = new HashSet<>();
        String deviceEntityType = getDeviceEntityType(logicalDevice);
        for (PanReference ref : logicalDevice.getDevice()) {
            Reference deviceRef = ProgramUtils.createCanonicalRef(configStore, customerId,
                    generateGuid(managerId, ref.getEntityId()), deviceEntityType);
            refSet.add(deviceRef);
        }
        return refSet;
    }

    /**
     * A type of "vm" in any case, for example "VM", maps to the NSX VM-series device type;
     * anything else, null included, maps to the physical device type.
     */
    private String getDeviceEntityType(PanLogicalDevice logicalDevice) {
        if ("vm".equalsIgnoreCase(logicalDevice.getType())) {
            return "com.pelvanix.model.core.PANNSXVMSeriesDevice.config";
        }
        return "com.pelvanix.model.core.PANPhysicalDevice.config";
    }

    @Override
    protected PANLogicalDeviceCoreEntity createCoreEntityInstance() {
        return new PANLogicalDeviceCoreEntity();
    }
}
