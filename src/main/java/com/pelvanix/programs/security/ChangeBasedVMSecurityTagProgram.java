/*
 * Keeps each VM's stored security-tag association entity in line with NSX security-tag membership.
 * execute only queues incoming messages; checkpoint drains the queue. It turns change events on a
 * tag's member collection into per-VM added and removed tag sets, and turns full-run triggers into
 * a rebuild from the NSX manager's security-tag inventory and the linked VC's VM inventory. The
 * gathered per-VM sets are then written in parallel, one association entity per VM, and the queue
 * is cleared. The per-VM map shared by these steps lives only for one checkpoint.
 */
package com.pelvanix.programs.security;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityTagAssociationData;
import com.pelvanix.model.core.SecurityTagRuntime;
import com.pelvanix.model.core.VirtualMachineDataHelper;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * On a change of vm to security tag association (ie. when vm added to or removed from nsx security tag); updates resulting
 * vm securitytagassociation entity vm property.
 */
public class ChangeBasedVMSecurityTagProgram extends BaseSDMProcessor {

    /**
     * Named after this class and passed to each session store call.
     */
    private DebugContext debugContext = DebugContext.create(getClass().getName());
    /**
     * Holds the messages received since the last checkpoint, which drains and clears it.
     */
    private Queue<SelfDescribingMessageDO> messageQ = new LinkedList<>();

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        // Only queues the message; processing waits for checkpoint, where changes from all queued
        // messages for the same VM merge into a single write.
        messageQ.add(inputSDM);
        return Optional.absent();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() {
        // With nothing queued, returns before any session is opened.
        if (messageQ.size() == 0) return Optional.absent();
        logger.info("ChangeBasedVMSecurityTagProgram checkpoint execution started");
        ISession session = SessionFactory.getInstance()
                .getInitTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);
        // Keyed by VM, and a ConcurrentHashMap because the full-run path fills it from executor
        // tasks.
        Map<ModelKey, VMTagInfo> vmTagInfoMap = new ConcurrentHashMap<>();
        // One flag for the whole batch: each full-run trigger sets it and a failed run clears it,
        // so its final value comes from the last full-run trigger in the queue; with no trigger it
        // stays false and nothing is cleared.
        boolean resetAssociations= false;
        for (SelfDescribingMessageDO inputSDM : messageQ) {
            if (inputSDM.getType().startsWith("com.pelvanix.statefulprocessor.fullrun.trigger")) {
                resetAssociations = true;
                // The trigger's hash key is taken as the NSX manager's model key.
                ModelKey nsxMk = ModelKey.create(inputSDM.getHashKey());
                boolean isSuccess = populateVMTagInfoMapForFullRun(nsxMk, session, vmTagInfoMap);
                if (!isSuccess) {
                    logger.error("Not resetting VM-ST associations during full-run for manager {} because of one or more errors", nsxMk);
                    resetAssociations = false;
                }
                // A trigger carries no change event, so the parsing below is skipped.
                continue;
            }
            // A payload that fails to parse is logged and skipped, so it does not hold up the queue.
            ChangeEvent changeEvent;
            try {
                changeEvent = getChangeEvent(inputSDM);
            } catch (RuntimeException e) {
                continue;
            }
            // Merges on top of anything earlier in the queue, so for one VM and tag the later
            // message decides between add and remove.
            populateVMTagInfoMapFromChangeEvent(changeEvent, vmTagInfoMap);
        }
        // Writes start only after every message is merged, so each VM gets one store task per
        // checkpoint.
        updateVMSecurityTagRelationship(vmTagInfoMap, resetAssociations, session);
        messageQ.clear();
        logger.info("ChangeBasedVMSecurityTagProgram checkpoint execution done");
        return Optional.absent();
    }

    /**
     * The event's model key names the security tag; each key added to or deleted from its
     * collection names a VM, and is recorded as an added or removed tag for that VM.
     */
    private void populateVMTagInfoMapFromChangeEvent(ChangeEvent changeEvent, Map<ModelKey, VMTagInfo> vmTagInfoMap) {
        ModelKey stMk = new ModelKey(changeEvent.getModelKey());
        changeEvent.getChangeList().forEach(change -> {
            change.getAddedToCollectionList().forEach(vmMkStr -> {
                ModelKey vmMk = new ModelKey(vmMkStr);
                updateVMTagInfoMap(vmTagInfoMap, vmMk, stMk, true);
            });
            change.getDeletedFromCollectionList().forEach(vmMkStr -> {
                ModelKey vmMk = new ModelKey(vmMkStr);
                updateVMTagInfoMap(vmTagInfoMap, vmMk, stMk, false);
            });
        });
    }

    /**
     * Returns false when the NSX manager or its VC cannot be found or any step throws, and then
     * the caller does not clear stored associations. On success every VM in the VC inventory has
     * an entry marked reset, including untagged VMs with empty sets, so their stored tags can be
     * cleared.
     */
    private boolean populateVMTagInfoMapForFullRun(ModelKey nsxMk, ISession session, Map<ModelKey, VMTagInfo> vmTagInfoMap) {
        logger.info("Full run of vm security tag translation for {}", nsxMk);
        try{
            NSXManager nsxManager = (NSXManager) session.get(nsxMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (nsxManager == null) return false;
            Set<ModelKey> stMks = getInventoryMks(nsxManager, ObjectType.SECURITY_TAG_INVENTORY, session);
            // populate vmTagInfoMap
            BatchOperation batchOperation = new BatchOperation(executor, logger);
            // Each tag's runtime is read in its own task; the tasks add to the shared map and to
            // the VMTagInfo sets at the same time, hence the concurrent collections.
            for (ModelKey stMk : stMks) {
                batchOperation.submit(() -> {
                    SecurityTagRuntime securityTagRuntime = (SecurityTagRuntime) session
                            .get(stMk, BaseCoreEntity.PropertyName._runtime.name())
                            .get();
                    if (securityTagRuntime == null) {
                        logger.warn("SecurityTag runtime object not found for {}", stMk);
                        // A missing runtime only skips that tag and does not fail the run.
                        return;
                    }
                    securityTagRuntime.getMembers().stream().map(Reference::getModelKey).forEach(vmMk -> updateVMTagInfoMap(vmTagInfoMap, vmMk, stMk, true));
                });
            }
            // Waits for all tag tasks so the map is complete before untagged VMs are computed from
            // its key set.
            batchOperation.complete();
            // get all vms
            VCManager vcManager = new VmwareUtils(session)
                    .getVCByNSXManagerReference(nsxMk.getCustomerId(), nsxManager.getModelKey().getKey());
            if (vcManager == null) {
                logger.error("VC not found for NSX {}", nsxMk);
                return false;
            }
            Set<ModelKey> allVmMks = getInventoryMks(vcManager, ObjectType.VM_INVENTORY, session);
            // find vms without tag, create VMTagInfo for them
            Set<ModelKey> vmMksWithoutST = Sets.difference(allVmMks, vmTagInfoMap.keySet());
            logger.info("Count of VMs without security tag = {}", vmMksWithoutST.size());
            vmMksWithoutST.forEach(vmMk -> vmTagInfoMap.put(vmMk, new VMTagInfo()));
            // Tagged VMs that are not in this VC inventory keep reset false, so they are only
            // patched, never cleared.
            allVmMks.forEach(vmMk -> vmTagInfoMap.get(vmMk).reset = true);
            return true;
        } catch (Exception e) {
            logger.error("Error in full execute for manager {}", nsxMk, e);
            return false;
        }
    }

    /**
     * Runs one task per VM: it loads or creates the VM's association entity under a key derived
     * from the VM key, applies the collected sets, sets the VM reference and stores the entity.
     */
    private void updateVMSecurityTagRelationship(Map<ModelKey, VMTagInfo> vmTagInfoMap, boolean resetAssociations, ISession session) {
        logger.info("Count of VMs to update = {}", vmTagInfoMap.size());
        // for the altered vm, update local-vm-securitytag
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        vmTagInfoMap.forEach((vmMk, vmTagInfo) -> {
            batchOperation.submit(() -> {
                String vmSTGuid = VirtualMachineDataHelper.getVMSecurityTagDataGuid(vmMk.getKey());
                ModelKey vmSTMk = new SessionUtils(session).getOrCreateModelKey(vmMk.getCustomerId(), vmSTGuid,
                        ObjectType.SECURITY_TAG_ASSOCIATION);
                // When no entity exists yet, a new one is created, so a VM's first tag change
                // starts from an empty set.
                IdAssociationEntity vmToSTAsso = (IdAssociationEntity) session.get(vmSTMk, BaseCoreEntity.PropertyName._canonical.name()).get();
                if (vmToSTAsso == null) {
                    vmToSTAsso = new SecurityTagAssociationData();
                    vmToSTAsso.setModelKey(vmSTMk);
                }
                // With a reset of a VM collected by a successful full run, the stored set becomes
                // exactly the collected added tags. Without it, the collected changes are applied
                // to what is already stored.
                if (resetAssociations && vmTagInfo.reset) vmToSTAsso.getAssociatedEntities().clear();
                // updateVMTagInfoMap keeps a tag in at most one of the two sets, so applying adds
                // before removals gives the same result as the other order.
                vmToSTAsso.getAssociatedEntities().addAll(Reference.toReferences(vmTagInfo.addedTagMks));
                vmToSTAsso.getAssociatedEntities().removeAll(Reference.toReferences(vmTagInfo.removedTagMks));
                ((SecurityTagAssociationData) vmToSTAsso).setVm(new Reference(vmMk));
                session.store(vmMk.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), vmToSTAsso, debugContext);
            });
        });
        batchOperation.complete();
    }

    /**
     * Reads only the first payload. Any parse failure is logged with the whole message in text
     * form and rethrown unchecked, and checkpoint catches it to skip that message.
     */
    private ChangeEvent getChangeEvent(@Nonnull SelfDescribingMessageDO inputSDM) {
        try {
            return ChangeEvent.newBuilder().mergeFrom(inputSDM.getPayloads(0)).build();
        } catch (Exception e) {
            logger.error("Error in parsing sdm: " + TextFormat.printToString(inputSDM), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Uses the first inventory reference whose object type matches. It returns an empty set when
     * there is no such reference or the inventory entity is missing, so a full run then sees no
     * tags or no VMs instead of failing.
     */
    private Set<ModelKey> getInventoryMks(BaseManager manager, ObjectType invType, ISession session) {
        Reference invRef = manager.getInventorySet().stream()
                .filter(inv -> invType.getNumber() == inv.getModelKey().getObjectType())
                .findFirst().orElse(null);
        if (invRef == null) {
            logger.warn("Inventory of type {} not found in manager {}", invType, manager.getModelKey());
            return Collections.emptySet();
        }
        InventoryData inventory = (InventoryData)
                Futures.getUnchecked(session.get(invRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()));
        if (inventory == null) {
            logger.error("GoInventory is null for mk = {}", invRef.getModelKey());
            return Collections.emptySet();
        }
        return inventory.getInventory().getMemberModelKeyList().stream().map(ModelKey::create).collect(Collectors.toSet());
    }

    /**
     * The latest call for a VM and tag wins: adding moves the tag out of the removed set, and
     * removing moves it out of the added set. Example: tag T added and then deleted for VM V
     * leaves added {} and removed {T}.
     */
    private void updateVMTagInfoMap(Map<ModelKey, VMTagInfo> vmTagInfoMap, ModelKey vmMk, ModelKey stMk, boolean add) {
        VMTagInfo vmTagInfo = vmTagInfoMap.computeIfAbsent(vmMk, (k) -> new VMTagInfo());
        if (add) {
            vmTagInfo.addedTagMks.add(stMk);
            vmTagInfo.removedTagMks.remove(stMk);
        } else {
            vmTagInfo.addedTagMks.remove(stMk);
            vmTagInfo.removedTagMks.add(stMk);
        }
    }

    /**
     * Per-VM result of one checkpoint. reset marks VMs collected by a full run; when that run
     * succeeded, their stored tags are replaced rather than patched.
     */
    private static class VMTagInfo {
        Set<ModelKey> addedTagMks = Sets.newConcurrentHashSet();
        Set<ModelKey> removedTagMks = Sets.newConcurrentHashSet();
        boolean reset;
    }
}
