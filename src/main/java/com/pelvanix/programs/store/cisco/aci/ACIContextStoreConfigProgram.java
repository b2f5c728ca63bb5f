/*
 * Maps an ACI context into a canonical LogicalRouter (a VRF) and links it to a router device and,
 * when the context names a node, to an ACI switch. transform resolves the router's model key from
 * a GUID built from the manager id and context id, and loads the canonical router or starts a new
 * one. It diffs the router's old routes against the context's routes to build a change message,
 * and writes the new routes into a separate runtime object through updateRoutes. It then stores
 * the router device, and the switch when its link changed, through the session, and returns the
 * router.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.aci.ACIContext;
import com.pelvanix.model.cisco.aci.core.ACIContextCoreEntity;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.cisco.core.aci.ACISwitch;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.nsx.core.LogicalRouterRuntimeInfo;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ACIContextStoreConfigProgram extends BaseACIStoreConfigProgram<ACIContextCoreEntity> {

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected List<IEntity> transform(ACIContextCoreEntity newObj, int cid, List<SelfDescribingMessageDO> sdms) {
        Stopwatch sw = Stopwatch.createStarted();
        EntityUtils entityUtils = new EntityUtils();

        logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), cid);
        List<IEntity> ret = new ArrayList<>();
        try {
            ACIContext aciContext = (ACIContext) newObj.getVendorObject();
            // map aci context to vrf
            String managerId = aciContext.getManagerId();
            String vrfGuid = generateGuid(managerId, aciContext.getId());

            ModelKey vrfMK = entityUtils.getModelKeyFromGuid(session.getConfigStore(), cid,
                    vrfGuid, LogicalRouter.ENTITY_TYPE, true);
            // The router is read from the canonical property. A null result means none exists yet
            // for this GUID, and a fresh one is built next.
            LogicalRouter vrf = session.<LogicalRouter>get(vrfMK, BaseCoreEntity.PropertyName._canonical.name()).get();

            if (vrf == null) {
                vrf = new LogicalRouter();
                vrf.setObjectGuid(vrfGuid);
            }

            // update
            vrf.setManager(getManagerRef(newObj, cid));
            vrf.setName(aciContext.getName());
            // Set again for a loaded router too, so the stored GUID always equals the one the
            // model key was resolved from.
            vrf.setObjectGuid(vrfGuid);
            vrf.setVendorId(aciContext.getId());

            // oldRoutes is taken before updateRoutes replaces the stored routes, so the diff
            // compares against the previous set and not against the new one.
            Set<Reference> oldRoutes = LogicalRouterRuntimeUtil.getRoutes(session, vrf);
            Set<Reference> newRoutes = getRefs(aciContext.getRoutes(), cid);

            //Get diff and send SDM.
            SelfDescribingMessageDO delSDM = inventoryUtils.getInventoryChangeSDM(oldRoutes, newRoutes, this.getClass().getName());

            // A failure here is logged and fails the transform.
            updateRoutes(newRoutes, cid, vrfGuid);

            //Routes are kept in runtime, so clean them from the canonical object
            LogicalRouterRuntimeUtil.clearRoutesFromCanonical(vrf);

            // map interfaces
            vrf.setRouterInterfaces(getRefs(aciContext.getRouterInterfaces(), cid));
            vrf.setObjectSubTypesEnum(new ObjectType[]{ObjectType.ACI_ROUTER});

            String deviceId = null;
            String deviceName = null;
            ACISwitch device = null;

            // Without a node, the manager id is used as both the device id and the device name,
            // and no switch is loaded, so device stays null and the switch linking below is
            // skipped.
            if (null == aciContext.getNode()) {
                deviceId = managerId;
                deviceName = managerId;
            } else {
                deviceId = aciContext.getNode().getId();
                deviceName = aciContext.getNode().getName();

                //create device guid based on aci device
                String nodeGuid = generateGuid(managerId, deviceId);

                device = (ACISwitch) ConfigStoreUtils.getOrCreateCanonicalObject(configStore, nodeGuid, cid,
                        "com.pelvanix.model.core.ACISwitch.config",
                        ACISwitch.class, currentTime);

                // A newly created switch may lack a model key. One is assigned from the node GUID
                // so that canonical references to the switch can be built below.
                if (null == device.getModelKey()) {
                    device.setModelKey(sessionUtils.createRef(cid,nodeGuid, ObjectType.ACI_SWITCH).getModelKey());
                }
            }

            RouterMapperUtil routerMapperUtil = new RouterMapperUtil(cid, session);
            // The router device is looked up or created from the customer, manager, device name
            // and device id chosen above, with the ACI router device subtype.
            RouterDevice routerDevice = routerMapperUtil.getOrCreateRouterDevice(cid, managerId,
                    deviceName, deviceId, ObjectType.ACI_ROUTER_DEVICE);

            //Add Logical Router Reference to Router Device
            routerDevice.addLogicalRouter(new Reference(vrfMK));

            //Add Router Device to Logical Router
            vrf.setRouterDevice(Reference.createCanonicalRef(routerDevice));

            if (device != null) {
                //Associate the switch with the router device
                Reference deviceRef = Reference.createCanonicalRef(device);
                routerDevice.addAssociatedDevice(deviceRef);

                //Add Router Device to the switch
                Reference routerDeviceRef = Reference.createCanonicalRef(routerDevice);

                // The switch is written only when its router device reference differs, so an
                // unchanged switch is not stored again on every run.
                if (!routerDeviceRef.equals(device.getRouterDevice())) {
                    device.setRouterDevice(Reference.createCanonicalRef(routerDevice));

                    //Will save only if required
                    session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), device, null);
                }

            }

            // The router device is stored on each run, because the logical router link and the
            // associated device link may have just been added to it.
            session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, null);

            //Add SDM if routes have changed.
            if (null != delSDM) {
                sdms.add(delSDM);

                try {
                    // The first payload is decoded as a list only for this log line. Any failure
                    // in decoding is swallowed so that logging never fails the transform.
                    logger.info("Delete SDM for routes {}", CommonUtils.parseObject(delSDM.getPayloads(0).toByteArray(), List.class));
                } catch (Exception e) {
                    //Ignore
                }

            }

            // The router enters the result only after the runtime, router device and switch writes
            // have succeeded; an exception above skips this and is rethrown.
            ret.add(vrf);

        } catch (Exception e) {
            logger.error("Error in mapping aci vrf", e);
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getId(), cid, ret.size(), sw.elapsed(TimeUnit.MILLISECONDS));
        sw.stop();
        return ret;
    }

    /**
     * Replaces the logical router's runtime routes with newRoutes. Errors are logged and
     * rethrown to the caller.
     */
    private void updateRoutes(Set<Reference> newRoutes, int customerId, String objectGuid) {
        LogicalRouterRuntimeInfo routerRuntime;

        try {
            // The runtime object is fetched or created under the same GUID as the canonical
            // router, typed as LOGICAL_ROUTER. Its routes are replaced entirely by the model keys
            // of newRoutes, not merged with the old ones.
            routerRuntime = (LogicalRouterRuntimeInfo)sessionUtils.getOrCreateObject(customerId, objectGuid,
                    ObjectType.LOGICAL_ROUTER, BaseCoreEntity.PropertyName._runtime.getName());
            routerRuntime.setRoutes(Reference.toModelKeys(newRoutes));

            // Stored under the runtime property, kept apart from the canonical router, which has
            // its routes cleared.
            session.store(customerId, BaseCoreEntity.PropertyName._runtime.getName(), routerRuntime, debugContext);
        } catch (Exception e) {
            logger.error("Couldn't update routes for cid={} guid={}", customerId, objectGuid, e);
            throw Throwables.propagate(e);
        }


    }

    @Override
    protected ACIContextCoreEntity createCoreEntityInstance() {
        return new ACIContextCoreEntity();
    }

}
