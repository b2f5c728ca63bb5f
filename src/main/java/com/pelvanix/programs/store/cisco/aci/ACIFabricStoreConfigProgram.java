/*
 * Maps one collected ACI fabric onto a core logical fabric and wires it to its manager, its data
 * source and a router device. transform loads or creates the ACI manager and stores it straight
 * away with a canonical reference to the fabric. It then points the matching Cisco ACI data source
 * at the manager. Next it loads or builds the logical fabric, fills in its tenant, switch and
 * controller references, and links it both ways with a router device. Only the logical fabric is
 * returned; the manager, data source and router device are written through the session during the
 * call.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.aci.ACIFabric;
import com.pelvanix.model.cisco.aci.ACIReference;
import com.pelvanix.model.cisco.aci.core.ACIFabricCoreEntity;
import com.pelvanix.model.cisco.core.aci.ACILogicalFabric;
import com.pelvanix.model.cisco.core.aci.ACIManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vrni.datasource.CiscoACIDataSource;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.common.Strings;

public class ACIFabricStoreConfigProgram extends BaseACIStoreConfigProgram<ACIFabricCoreEntity>{

    /**
     * Always false for this program; the base class decides what the flag controls.
     */
    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected List<IEntity> transform(ACIFabricCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // Elapsed time is logged only when the transform succeeds, because a failure is rethrown
        // before the completion log is reached.
        final Stopwatch sw = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), customerId);
        List<IEntity> ret = new ArrayList<>();
        try {
            final ACIFabric aciFabric = newObj.getVendorObject();
            final String managerId = aciFabric.getManagerId();
            // The same manager reference is given to both the data source and the logical fabric
            // below.
            final Reference mgrRef = getManagerRef(newObj,customerId);
            ACIManager aciManager = getOrCreateACIManager(customerId,managerId,session);
            // This guid keys the logical fabric, the manager's fabric reference and the router
            // device's associated-device entry, so all three refer to the same object.
            final String fabricGuid = generateGuid(managerId, aciFabric.getId());

            //add fabric reference to aci manager
            aciManager.setAciFabric(ProgramUtils.createCanonicalRef(configStore, customerId,
                    fabricGuid, "com.pelvanix.model.core.ACILogicalFabric.config"));
            // The manager is stored here under the canonical property rather than returned, so it
            // is written even though the caller only receives the fabric.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), aciManager,
                    DebugContext.create(this.getClass().getSimpleName()));

            //link the data source with the aci manager
            Map<String, String> additionalProps = aciFabric.getAdditionalProps();
            // Each failed check logs an error and skips the data-source link, but the rest of the
            // transform still runs.
            if (NullOrEmpty.isFalse(additionalProps)) {
                String dpIdentifier = aciFabric.getAdditionalProps().get("dpId");
                logger.debug("ACIFabric dpId {}", dpIdentifier);
                if (Strings.isNullOrEmpty(dpIdentifier) == false) {
                    // The data source is looked up by the dpId value under the canonical property
                    // and cast directly to CiscoACIDataSource.
                    CiscoACIDataSource aciDataSource = (CiscoACIDataSource)
                            sessionUtils.get(customerId, dpIdentifier,
                                    ObjectType.CISCO_ACI_DATA_SOURCE, BaseCoreEntity.PropertyName._canonical.name()).get();
                    if (null != aciDataSource) {
                        // Only the manager reference is changed on the loaded data source before
                        // it is stored back.
                        aciDataSource.setManager(mgrRef);
                        //updating only manager_ref
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
                                        aciDataSource, debugContext);
                    } else {
                        logger.error("CiscoACIDataSource is empty customerId {} " +
                                        "dpIdentifier {} canonical_name {} ",
                                customerId, dpIdentifier, BaseCoreEntity.PropertyName._canonical.name());
                    }
                } else {
                    logger.error("CiscoACIDataSource dpIdentifier is empty");
                }
            } else {
                logger.error("CiscoACIDataSource additionalProps is empty");
            }

            EntityUtils entityUtils = new EntityUtils();
            ModelKey fabricMK = entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId,
                    fabricGuid, "com.pelvanix.model.core.ACILogicalFabric.config",true);

            ACILogicalFabric logicalFabric = (ACILogicalFabric) session.get(fabricMK,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            // An existing fabric is reused, so fields not set below keep their stored values; a
            // new one gets the guid at once.
            if (logicalFabric == null) {
                logicalFabric = new ACILogicalFabric();

                logicalFabric.setObjectGuid(fabricGuid);
            }
            logicalFabric.setManager(mgrRef);
            logicalFabric.setName(aciFabric.getName());
            logicalFabric.setObjectGuid(fabricGuid);
            logicalFabric.setVendorId(aciFabric.getId());
            logicalFabric.setVendor(VendorType.cisco.getVendorName());
            logicalFabric.setModel("ACI Fabric");
            logicalFabric.setTenants(getRefs(aciFabric.getTenants(),customerId));
            // Hash sets drop duplicate references when two switch or controller entries map to the
            // same reference.
            Set<Reference> switchRefs = new HashSet<>();
            for (ACIReference switchRef : aciFabric.getSwitches()) {
                switchRefs.add(getACISwitchRef(switchRef,customerId));
            }
            logicalFabric.setSwitches(switchRefs);
            Set<Reference> controllerRefs = new HashSet<>();
            for (ACIReference controllerRef : aciFabric.getControllers()) {
                controllerRefs.add(getACIControllerDeviceRef(controllerRef, customerId));
            }
            logicalFabric.setControllers(controllerRefs);

            RouterMapperUtil routerMapperUtil = new RouterMapperUtil(customerId, session);
            // Apart from customerId and the type, every argument is managerId, so the inputs are
            // the same for every fabric under one manager.
            RouterDevice routerDevice = routerMapperUtil.getOrCreateRouterDevice(customerId, managerId, managerId,
                managerId, ObjectType.ACI_ROUTER_DEVICE);

            // The fabric reference is added to the router device, which is stored before its
            // canonical reference is taken and set on the fabric.
            routerDevice.addAssociatedDevice(ProgramUtils.createCanonicalRef(configStore, customerId,
                    fabricGuid, "com.pelvanix.model.core.ACILogicalFabric.config"));
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice,
                    DebugContext.create(this.getClass().getSimpleName()));
            Reference routerDeviceRef = Reference.createCanonicalRef(routerDevice);
            logicalFabric.setRouterDevice(routerDeviceRef);

            // The only entity returned; everything else touched here has already been stored.
            ret.add(logicalFabric);

        } catch (Exception e) {
            logger.error("Error in mapping aci fabric", e);
            // Guava's propagate rethrows unchecked exceptions unchanged and wraps checked ones in
            // a RuntimeException, so any failure aborts the transform.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}", newObj.getVendorObject().getId(), customerId,
                ret.size(),sw.elapsed(TimeUnit.MILLISECONDS));
        sw.stop();
        return ret;
    }

    /**
     * Builds the manager guid from managerId and loads the canonical ACIManager. If none exists,
     * it creates one with that guid, named after managerId. Nothing is stored here; transform
     * stores the result after adding the fabric reference.
     */
    protected ACIManager getOrCreateACIManager(int customerId, String managerId, ISession session) throws Exception {
        String guid = getManagerGuid(managerId);
        EntityUtils entityUtils = new EntityUtils();
        ModelKey aciManagerMK = entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId, guid,
                "com.pelvanix.model.core.ACIManager.config", true);

        ACIManager aciManager = (ACIManager) session.get(aciManagerMK,
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (aciManager == null) {
            aciManager = new ACIManager();
            aciManager.setObjectGuid(guid);
            aciManager.setName(managerId);
        }

        return aciManager;
    }

    @Override
    protected ACIFabricCoreEntity createCoreEntityInstance() {
        return new ACIFabricCoreEntity();
    }


}
