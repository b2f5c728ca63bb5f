/*
 * Recomputes the Layer3 network graph per customer in response to incoming messages, collapsing
 * them into one computation per customer per batch. execute only marks the message's customer id
 * in unprocessedByCid and emits nothing. batchedExecute then builds one
 * Layer3GraphComputationProvider per marked customer and runs its computeGraph, after which the
 * marks are cleared. hasPendingState reports whether any mark is still set. postExecute passes
 * outgoing messages through Layer3GraphComputationProvider.transformSDMs before appending the base
 * class's own output.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.common.InventoryLookupService;
import com.pelvanix.programs.layer3.cloud.CloudLayer3RouterGraphHelperFactory;
import com.pelvanix.programs.layer3.cloud.Layer3GraphHelperFactory;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Program that computes full Layer3 Network Graph for a customer
 */
public class Layer3GraphComputationStreamProgram extends BaseSDMProcessor {

    /**
     * Customers that received at least one message since the last batch. A repeated message for
     * the same customer just overwrites true, so many messages yield one recomputation.
     */
    private final Map<Integer, Boolean> unprocessedByCid = new HashMap<>();
    private DebugContext ctx;

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        // Set only after the base start succeeds; if super.doStart returns false, ctx stays null
        // and start reports failure. Every provider built in _computeGraph receives this context.
        ctx = DebugContext.create(this.getClass().getName());
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>>
    execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("SDM received = {}, ts {}, cid: {}",
                inputSDM.getType(),
                inputSDM.getTimestamp(),
                inputSDM.getCustomerId());

        // Computation is deferred to batchedExecute, so bursts of messages for one customer
        // collapse into a single graph build.
        unprocessedByCid.put(inputSDM.getCustomerId(), true);

        return Optional.absent();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> batchedExecute() throws Exception {
        for (Map.Entry<Integer, Boolean> e : unprocessedByCid.entrySet()) {
            if (e.getValue()) {
                logger.info("Processing unprocessed data for customerId {}", e.getKey());
                _computeGraph(e.getKey());
            }
        }
        // Reached only if every computation returned normally. If _computeGraph throws, the
        // exception leaves before this line and all marks stay, including those of customers
        // already handled.
        unprocessedByCid.clear();

        return super.batchedExecute();
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // transformSDMs must return a modifiable list, because addAll is called on its result.
        List<SelfDescribingMessageDO> retSDMs =
                Layer3GraphComputationProvider.transformSDMs(sdms, logger);
        retSDMs.addAll(super.postExecute(sdms));
        return retSDMs;
    }

    @Override
    protected boolean hasPendingState() {
        for (Map.Entry<Integer, Boolean> e : unprocessedByCid.entrySet()) {
            if (e.getValue()) return true;
        }
        return false;
    }

    private Optional<ImmutableList<SelfDescribingMessageDO>> computeGraph() throws Exception {
        for (int customerId : configStore.getCustomerStore().listCustomers().get()) {
            _computeGraph(customerId);
        }
        return Optional.absent();
    }

    private void _computeGraph(int customerId) throws Exception {
        // Each customer gets its own session, timestamped from the current clock reading. The
        // builder and every service handed to the provider share that session.
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);
        Layer3GraphComputationProvider service =
                new Layer3GraphComputationProvider(customerId, session, dataModel,
                        new Layer3GraphBuilder(session, customerId, CloudLayer3RouterGraphHelperFactory.INSTANCE, Layer3GraphHelperFactory.INSTANCE),
                        new InventoryLookupService(session, StoreProgramLibrary.schema, executor),
                        new L3VPNService(session, dataModel),
                        policyManager,
                        featureManager,
                        ctx,
                        logger);

        service.computeGraph();
    }
}
