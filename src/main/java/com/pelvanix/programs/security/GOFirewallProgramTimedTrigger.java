/*
 * Produces firewall full-run trigger messages, one per firewall manager of each customer.
 * scheduledExecute does the work on the schedule, and doStart sets a flag so the first checkpoint
 * after a successful start also runs it once. For each customer it gathers the model keys of the
 * listed manager types plus the managers that own Cisco ASA firewall inventories, reading in
 * parallel through a BatchOperation. It emits one message per manager, with the manager's key as
 * hash key. All messages of one run share one read session and one timestamp.
 */
package com.pelvanix.programs.security;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Emits a firewall full-run trigger message for every firewall manager of each customer.
 */
public class GOFirewallProgramTimedTrigger extends BaseSDMProcessor {

    /**
     * Set by a successful start and cleared by the next checkpoint, so the on-load run happens
     * once.
     */
    private boolean onLoadExecute = false;

    @Override
    protected boolean doStart() {
        log("GOFirewallProgramTimedTrigger start invoked.");
        boolean retVal = super.doStart();
        // A failed base start leaves the flag unset, so no on-load run follows.
        if (!retVal)
            return false;
        onLoadExecute = true;
        return true;
    }

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        logger.info("GOFirewallProgramTimedTrigger scheduled execution started");
        List<SelfDescribingMessageDO> ret = new ArrayList<>();
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        final Iterable<Integer> customerIds = configStore.getCustomerStore().listCustomers().get();
        // A null or empty customer list yields no messages.
        if (customerIds == null || Iterables.size(customerIds) <= 0) {
            logger.warn("No active customers found in GOFirewallProgramTimedTrigger");
        } else {
            // Taken once, so every message of this run carries the same timestamp; it is also used
            // as the read session's time.
            final long triggerTime = Clock.instance().getCurrentTimeMillis();
            final IReadSession session = SessionFactory.getInstance().getReadSession(configStore, triggerTime);
            customerIds.forEach(cid -> {
                // Errors are caught per customer, so a failure for one customer does not stop the
                // others.
                try{
                    Set<ModelKey> managerMks = getAllModelKeys(cid, session, batchOperation, Sets.newHashSet(
                            ObjectType.NSX_MANAGER,
                            ObjectType.NSXT_MANAGER,
                            ObjectType.NSX_POLICY_MANAGER,
                            ObjectType.AWS_ACCOUNT_MANAGER,
                            ObjectType.AZURE_SUBSCRIPTION,
                            ObjectType.PAN_MANAGER,
                            ObjectType.CHECKPOINT_MANAGER,
                            ObjectType.CHECKPOINT_MDS_MANAGER,
                            ObjectType.FORTINET_MANAGER));
                    // Adds into the concurrent set returned above; a manager found through both
                    // sources appears once because it is a set.
                    managerMks.addAll(getCiscoASAManagerMks(cid, session, batchOperation));
                    managerMks.forEach(managerMk -> ret.add(SelfDescribingMessageDO.newBuilder()
                            .setCustomerId(cid)
                            .setTimestamp(triggerTime)
                            .setSourceId(GOFirewallProgramTimedTrigger.this.getClass().getSimpleName())
                            .setType("com.pelvanix.go.fw.fullrun")
                            .setHashKey(managerMk.getKey())
                            .build()));
                } catch (Exception e){
                    logger.error("Error in getting firewall manager mks for cid {}", cid, e);
                }
            });
        }
        logger.info("GOFirewallProgramTimedTrigger exit, ret size {}", ret.size());
        // Returns absent rather than an empty list when no manager was found.
        return ret.size() == 0 ? Optional.absent() : Optional.of(ImmutableList.copyOf(ret));
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() throws Exception {
        if (onLoadExecute) {
            Optional<ImmutableList<SelfDescribingMessageDO>> ret = scheduledExecute();
            onLoadExecute = false;
            return ret;
        }
        return Optional.absent();
    }

    /**
     * Submits one task per object type, each adding its keys to a concurrent set; complete waits
     * so the set is full before it is returned.
     */
    private Set<ModelKey> getAllModelKeys(int cid, IReadSession session, BatchOperation batchOperation, Set<ObjectType> objectTypes){
        Set<ModelKey> allMks = Sets.newConcurrentHashSet();
        for(ObjectType ot : objectTypes){
            batchOperation.submit(() -> {
               Iterable<ModelKey> mks = Futures.getUnchecked(session.getAllModelKeys(cid, ot, BaseCoreEntity.PropertyName._canonical.name()));
               Iterables.addAll(allMks, mks);
            });
        }
        batchOperation.complete();
        return allMks;
    }

    /**
     * ASA managers are found indirectly: each ASA firewall inventory is loaded, and its manager
     * reference is kept when present.
     */
    private Set<ModelKey> getCiscoASAManagerMks(int customerId, IReadSession session, BatchOperation batchOperation) throws Exception {
        // This listing blocks on the caller's thread; only the per-inventory loads run as tasks.
        Iterable<ModelKey> asaFwInvMks = session.getAllModelKeys(customerId,
                ObjectType.CISCOASA_FIREWALL_INVENTORY, BaseCoreEntity.PropertyName._canonical.name()).get();
        Set<ModelKey> asaManagerMks = Sets.newConcurrentHashSet();
        for (ModelKey invMk : asaFwInvMks) {
            batchOperation.submit(() -> {
                InventoryData invData = (InventoryData) Futures.getUnchecked(session.get(invMk, BaseCoreEntity.PropertyName._canonical.name()));
                if (invData != null && invData.getManager() != null)
                    asaManagerMks.add(invData.getManager().getModelKey());
            });
        }
        batchOperation.complete();
        return asaManagerMks;
    }
}
