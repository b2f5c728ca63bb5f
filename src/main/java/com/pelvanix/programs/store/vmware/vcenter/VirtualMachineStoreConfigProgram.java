/*
 * Stores vCenter virtual machine inventory as VirtualMachine core entities by filling in the steps
 * of BaseVcStoreConfigProgram. shouldProcess filters out VMs without config and new placeholder
 * VMs, and, when a customer policy enables it, VMs that were already powered off before this run.
 * doMap builds a vnic store service and a VM mapper that share the session, customer id,
 * network-toggle flag and outgoing message list. On storing, a VM that has turned into a
 * placeholder only produces an inventory change message; any other VM is stored and then gets its
 * runtime firewall status recomputed and saved. After storing, processBaseEntityDiff compares the
 * entity with its state just before currentTime to emit inventory change messages. postExecute
 * turns vnic create events and name changes into denormalization messages for the netopa entities
 * linked to each vnic.
 */
package com.pelvanix.programs.store.vmware.vcenter;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.core.VMFirewallRuntimeInfo;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineRuntime;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.DenormalizationEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.VirtualMachineConfigInfo;
import com.pelvanix.model.vmware.vcenter.VirtualMachineRuntimeInfo;
import com.pelvanix.model.vmware.vcenter.core.VirtualMachine;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.firewall.functions.VMFirewallRuntimeComputation;
import com.pelvanix.programs.store.vmware.vcenter.mapper.HostPortLinkDataService;
import com.pelvanix.programs.store.vmware.vcenter.mapper.VirtualMachineMapper;
import com.pelvanix.programs.store.vmware.vcenter.mapper.VnicStoreService;
import com.pelvanix.programs.store.vmware.vcenter.mapper.util.VMNetworkMappingUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;
import java.util.Set;

public class VirtualMachineStoreConfigProgram extends BaseVcStoreConfigProgram<VirtualMachine, VirtualMachineData> {

    /**
     * Value of the config's managedBy type that marks a VM as a placeholder in isPlaceholderVM.
     */
    public final static String placeholderVMstring = "placeholderVm";

    @Override
    protected VirtualMachine createCoreEntityInstance() {
        return new VirtualMachine();
    }

    @Override
    protected VirtualMachineData getOrCreateDataEntityInstance(VirtualMachine coreObj,
            int customerId) {
        // If a data object for this core object was stored before, that instance is returned so
        // the mapping updates it. Otherwise a new empty one is returned.
        VirtualMachineData obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
        if (obj != null) {
            return obj;
        }
        return new VirtualMachineData();

    }

    @Override
    protected void doMap(VirtualMachine coreObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        // The toggle is looked up once per VM and handed to both the vnic store service and the
        // mapper, so the two agree on whether VM network changes are ignored.
        boolean ignoreNetworkToggle = VMNetworkMappingUtils.shouldIgnoreVMNetworkToggle(customerId,
                session);
        VnicStoreService vnicStoreService = new VnicStoreService(coreObj, session,
                new HostPortLinkDataService(customerId, session, domainUniqueIdService),
                customerId, ignoreNetworkToggle);

        // The mapper receives the sdms list, so any messages it produces while mapping are added
        // to this program's output.
        VirtualMachineMapper mapper = new VirtualMachineMapper(coreObj, session, customerId, false,
                executor,
                new EntityAssociationService(session), sdms, vnicStoreService, inventoryUtils,
                ignoreNetworkToggle);
        mapper.map();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.name();
    }

    @Override
    protected boolean doStoreDataObject(VirtualMachine obj, int customerId,
            List<SelfDescribingMessageDO> sdms) {
        // The placeholder check runs before the base store. A VM that has become a placeholder
        // therefore has no data object or runtime stored by this call.
        if (isPlaceholderVM(obj)) {
            logger.info("Deleting VM {} because it has changed into a placeholder",
                    obj.getObjectGuid());
            SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
            List<String> objects = Lists.newArrayList();
            // The payload is a JSON array holding one entry, the key of the VM's data object. The
            // hash key is the string form of that model key.
            objects.add(obj.getDataObject().getModelKey().getKey());
            builder.setSourceId(this.getClass().getName()).setCustomerId(customerId)
                    .setHashKey("" + obj.getDataObject().getModelKey())
                    .setTimestamp(currentTime)
                    .setType("com.pelvanix.model.inventory.change")
                    .addPayloads(
                            ByteString.copyFrom(CommonUtils.serializeToJson(objects).getBytes()));
            sdms.add(builder.build());
            // Returning false reports that nothing was stored for this VM.
            return false;
        }

        // The base store runs first so the data object exists at its model key. The runtime below
        // is stored whether the base call returned true or false, and that same value is returned.
        boolean add = super.doStoreDataObject(obj, customerId, sdms);

        try {

            VirtualMachineData dobj = (VirtualMachineData) obj.getDataObject();

            // Store Runtime data
            VirtualMachineRuntime rt = (VirtualMachineRuntime) session
                    .get(dobj.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
            // No stored runtime yet means a new one is created with the data object's guid and
            // model key, so it is written alongside the same entity.
            if (rt == null) {
                rt = new VirtualMachineRuntime();
                rt.setObjectGuid(dobj.getObjectGuid());
                rt.setModelKey(dobj.getModelKey());
            }
            // Firewall info is set to a new object when missing, so the firewall computation
            // always receives a runtime that already has this field filled.
            if (rt.getFirewallInfo() == null) {
                rt.setFirewallInfo(new VMFirewallRuntimeInfo());
            }

            new VMFirewallRuntimeComputation().setFirewallStatus(dobj, rt, session);

            // The runtime is stored under the customerId argument, next to the canonical data
            // stored by the base class.
            session.store(customerId, BaseCoreEntity.PropertyName._runtime.name(), rt,
                    DebugContext.create(this.getClass().getName()));
            return add;
        } catch (Exception ex) {
            // Any checked failure from the session or the computation is rethrown unchecked, which
            // aborts storing this VM.
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Returns true only when config has a non-null managedBy whose type is "placeholderVm" and the
     * VM is not running. The VM counts as not running if runtime is missing, the power state is
     * empty, or the state is anything other than POWEREDON. For example, a placeholder with state
     * POWEREDOFF gives true, while one with POWEREDON gives false. Config is dereferenced here, so
     * it must be non-null.
     */
    private boolean isPlaceholderVM(VirtualMachine obj) {
        logger.debug("Checking if the VM is a placeholder VM for SRM");
        VirtualMachineConfigInfo config = ((com.pelvanix.model.vmware.vcenter.VirtualMachine) obj.getVendorObject())
                .getConfig();
        VirtualMachineRuntimeInfo runtimeInfo = ((com.pelvanix.model.vmware.vcenter.VirtualMachine) obj
                .getVendorObject()).getRuntime();
        if (config.getManagedBy() != null
                && placeholderVMstring.equals(config.getManagedBy().getType())
                && (runtimeInfo == null || NullOrEmpty.isTrue(runtimeInfo.getPowerState())
                        || (!ServerRuntime.PowerState.POWEREDON.name()
                                .equals(runtimeInfo.getPowerState())))) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean shouldProcess(VirtualMachine obj, int customerId) {
        // The base class decides first. The checks below only narrow a positive answer and never
        // turn a skip into processing.
        boolean process = super.shouldProcess(obj, customerId);

        if (process) {
            try {
                // A VM without config is skipped. That also keeps isPlaceholderVM, which reads
                // config, from running without one.
                if (((com.pelvanix.model.vmware.vcenter.VirtualMachine) obj.getVendorObject()).getConfig() == null) {
                    logger.error("Ignoring VM {} because config is not present", obj.getObjectGuid());
                    process = false;
                } else {
                    ListenableFuture<Long> future = configStore.getObjectId(customerId,
                            obj.getObjectGuid());
                    // A null object id means this guid has never been stored, so the VM is new.
                    // Only new placeholder VMs are skipped here. Existing ones go on to
                    // doStoreDataObject, which emits the inventory change message for them.
                    if (future.get() == null) {
                        logger.debug("Object {} not found", obj.getObjectGuid());
                        if (isPlaceholderVM(obj)) {
                            logger.info(
                                    "Ignoring VM {} because it is a new VM and a placeholder VM",
                                    obj.getObjectGuid());
                            process = false;
                        }
                    }
                }
            } catch (Exception e) {
                String message = String.format("Error in shouldProcess [%s] Error [%s] ",
                        obj.getObjectGuid(), e);
                logger.error(message);
                Throwables.propagate(e);
            }
        }
        // The power-off check runs only for VMs that passed every earlier check.
        if (process) {
            process = checkForPoweredOffVM(obj, customerId);
        }

        return process;
    }

    // Check Policy if we have to skip processing for powered off vms
    private boolean checkForPoweredOffVM(VirtualMachine obj, int customerId) {
        boolean optimizePoweredOffVMs = false;
        try {
            optimizePoweredOffVMs = PolicyManager.loadFromSystemProperties(configStore)
                    .getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value,
                            IPolicyManager.PROPERTY.OPTIMIZE_FOR_POWEREDOFF_VMS.value, false);
        } catch (Exception ignore) {
            logger.error("Could not get policy for OptimizePoweredOffVMs {}", ignore);
        }
        if (optimizePoweredOffVMs) {
            logger.info("Optimizing For PoweredOff VMs");
            boolean poweredOn = true;
            VirtualMachineRuntimeInfo runtime = ((com.pelvanix.model.vmware.vcenter.VirtualMachine) obj
                    .getVendorObject()).getRuntime();
            if (null != runtime) {
                String powerstate = runtime.getPowerState();
                if (null != powerstate) {
                    // The raw vendor power-state string is interpreted through
                    // ServerRuntime.isPoweredOn, the same check used on the stored entity further
                    // down.
                    ServerRuntime serverRuntime = new ServerRuntime();
                    serverRuntime.setPowerState(powerstate);
                    poweredOn = serverRuntime.isPoweredOn();
                }

            }

            if (!poweredOn) {
                try {
                    // Reading at currentTime - 1 returns the version stored before this run's
                    // time, not anything written at currentTime.
                    IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(
                            session.getConfigStore(),
                            currentTime - 1);

                    Long objectId = configStore.getObjectId(customerId, obj.getObjectGuid()).get();
                    if (null == objectId) {
                        return true;
                    }
                    ModelKey mk = ModelKey.create(customerId, ObjectType.VM.getNumber(), objectId);
                    VirtualMachineData oldCoreEntity = (VirtualMachineData) sessionAtOldTime
                            .get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();

                    if (oldCoreEntity == null || oldCoreEntity.getRuntime().isPoweredOn()) {
                        return true;
                    }
                    logger.info("Skip Processing for powered off vm {}", mk.getKey());
                    return false;
                } catch (Exception e) {
                    logger.error("Exception while retrieving older version of entity ", e);
                    return true;
                }
            }

        }
        return true;
    }

    @Override
    protected void processBaseEntityDiff(VirtualMachineData coreEntity, int customerId,
            DiffResult diff, List<SelfDescribingMessageDO> sdms) {
        // Nothing is emitted when there is no diff, or when a diff exists but the new entity is
        // null.
        if (diff != null) {
            if (coreEntity == null) {
                return;
            }
            try {
                // The read session at currentTime - 1 gives the entity as it was just before this
                // run, which serves as the baseline for each collection comparison.
                IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(
                        configStore,
                        currentTime - 1);

                VirtualMachineData oldCoreEntity = (VirtualMachineData) sessionAtOldTime
                        .get(coreEntity.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                        .get();
                // With no earlier entity, as for a VM seen for the first time, no inventory change
                // messages are produced. Vnics, root snapshots, virtual disks and datastore links
                // are each compared separately, and a null result means that collection produced
                // no message.
                if (oldCoreEntity != null) {
                    SelfDescribingMessageDO vnicSdms = inventoryUtils.getInventoryChangeSDM(
                            oldCoreEntity.getVnics(),
                            coreEntity.getVnics(),
                            this.getClass().getName());
                    if (vnicSdms != null) {
                        sdms.add(vnicSdms);
                    }
                    SelfDescribingMessageDO snapSdm = inventoryUtils.getInventoryChangeSDM(
                            oldCoreEntity.getRootSnapshots(),
                            coreEntity.getRootSnapshots(),
                            this.getClass().getName());
                    if (snapSdm != null) {
                        sdms.add(snapSdm);
                    }
                    SelfDescribingMessageDO vdiskSdm = inventoryUtils.getInventoryChangeSDM(
                            oldCoreEntity.getVirtualDisks(),
                            coreEntity.getVirtualDisks(),
                            this.getClass().getName());
                    if (vdiskSdm != null) {
                        sdms.add(vdiskSdm);
                    }

                    SelfDescribingMessageDO datastoreLinkSdm = inventoryUtils.getInventoryChangeSDM(
                            oldCoreEntity.getDatastoreLinks(),
                            coreEntity.getDatastoreLinks(),
                            this.getClass().getName());
                    if (datastoreLinkSdm != null) {
                        sdms.add(datastoreLinkSdm);
                    }
                }
            } catch (Exception e) {
                logger.error(String.format("Error in processing diff for vm %s",
                        coreEntity.getModelKey()), e);
                Throwables.propagate(e);
            }
        }
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {

        // The result starts as a copy of every input message, so the inputs pass through and any
        // denormalization messages are appended after them.
        List<SelfDescribingMessageDO> retSDMs = Lists.newArrayList(sdms);
        for (SelfDescribingMessageDO sdm : sdms) {
            // Only change messages are examined. Each one gets its own session at the message's
            // timestamp and its own entity map, so lookups for its payloads see the state at that
            // time.
            if (sdm.getType().equals("com.pelvanix.model.change")) {
                long time = sdm.getTimestamp();
                ISession session = SessionFactory.getInstance().getInitTimeSession(configStore,
                        dataModel,
                        time,
                        changeEventQueue);
                IEntityAssociationService.EntityMap entityMap = new EntityAssociationService.EntityMap(session);
                for (ByteString payload : sdm.getPayloadsList()) {
                    try {
                        ChangeEvent.Builder cb = ChangeEvent.newBuilder();
                        cb.mergeFrom(payload);
                        ChangeEvent changeEvent = cb.build();
                        ModelKey modelKey = new ModelKey(changeEvent.getModelKey());
                        ObjectType objectType = ObjectType.valueOf(modelKey.getObjectType());

                        // Only change events whose model key is a vnic are considered. Events for
                        // any other object type are skipped.
                        if (objectType != ObjectType.VNIC) {
                            continue;
                        }

                        boolean isCreateEvent = false;
                        if (changeEvent.getEventType() == ChangeEventType.CREATE) {
                            isCreateEvent = true;
                        }

                        // A vnic qualifies if it was created, or if any property change path
                        // equals "name" ignoring case. Any other update is logged and skipped.
                        boolean isPropertyChanged = false;
                        for (PropertyChange pc : changeEvent.getChangeList()) {
                            if (pc.getPropertyPath().equalsIgnoreCase("name")) {
                                isPropertyChanged = true;
                                break;
                            }
                        }
                        if (!(isPropertyChanged || isCreateEvent)) {
                            logger.info("Neither a PropertyChange seen for vnic mk:{} nor is it a create event", modelKey.getKey());
                            continue;
                        }

                        // The vnic's guid is looked up from its object id, and only the first guid
                        // returned is used to find the association entity.
                        Iterable<String> objectGuids = session.getConfigStore().getObjectGUIDForId(sdm.getCustomerId(), modelKey.getObjectId()).get();
                        if (NullOrEmpty.isTrue(objectGuids)) {
                            logger.warn("Cannot find guid for vnic mk:{}", modelKey.getKey());
                            continue;
                        }

                        IdAssociationEntity idAssociationEntity = entityMap.get(modelKey.getCustomerId(), "netopaVnicIdAssociationEntity", objectGuids.iterator().next(), ObjectType.VNICID_NETOPA_ENTITY_ASSOCIATION);

                        // A vnic without an association entity, or whose association has no linked
                        // entities, is logged and skipped without failing the rest of the batch.
                        if (null == idAssociationEntity) {
                            logger.warn("Cannot find idAssociationEntity for vnic, mk:{}", modelKey.getKey());
                            continue;
                        }

                        Set<Reference> associatedNetopaEntities = idAssociationEntity.getAssociatedEntities();
                        if (NullOrEmpty.isTrue(associatedNetopaEntities)) {

                            logger.warn("No netopa Entity associated with vnic, mk:{}", modelKey.getKey());
                            continue;
                        }

                        // Each linked netopa entity gets its own denormalization message, keyed by
                        // that entity's model key. The event carries the session's init time, and
                        // the message carries the change message's timestamp and the vnic's
                        // customer id.
                        for (Reference netopaEntityRef : associatedNetopaEntities) {

                            DenormalizationEvent denormalizationEvent = DenormalizationEvent.newBuilder()
                                    .setModelKey(netopaEntityRef.getModelKey().getKey())
                                    .setEvtTimestamp(session.getSessionInitTime())
                                    .build();

                            // Sending denorm sdm to update Netopa Entity
                            SelfDescribingMessageDO denormSdm = ProgramUtils
                                    .createSDM(sdm.getTimestamp(),
                                            modelKey.getCustomerId(),
                                            netopaEntityRef.getModelKey().getKey(),
                                            "com.pelvanix.model.denorm",
                                            this.getClass().getName(),
                                            denormalizationEvent);

                            retSDMs.add(denormSdm);
                            logger.info("Generated Denorm Event for Netopa Entity, mk:{}", netopaEntityRef.getModelKey().getKey());
                        }

                    } catch (Exception ex) {
                        Throwables.propagate(ex);
                    }
                }

            }
        }
        return retSDMs;
    }
}
