/*
 * Recomputes the Layer3 network graph for every customer on each scheduled run, regardless of
 * incoming messages. scheduledExecute lists all customers from the config store and handles each
 * in turn. For each one it opens a session at the current clock time, wires a
 * Layer3GraphComputationProvider with its builder, inventory lookup and L3VPN services, and calls
 * computeGraph; nothing is returned directly. postExecute sends produced messages through
 * Layer3GraphComputationProvider.transformSDMs and appends the base class output.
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

import java.util.List;

/**
 * Program that computes full Layer3 Network Graph for a customer
 */
public class Layer3GraphComputationTimedProgram extends BaseSDMProcessor {

    private DebugContext ctx;

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        // Set only when the base start succeeds; every provider built in scheduledExecute receives
        // it.
        ctx = DebugContext.create(this.getClass().getName());
        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        // Customers are processed one after another. An exception from any computation aborts the
        // loop, so customers later in the list are skipped for this run.
        for (int customerId : configStore.getCustomerStore().listCustomers().get()) {
            // A fresh session per customer, taken at the current clock reading, is shared by the
            // builder and all services of that customer's provider.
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
        return Optional.absent();
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // transformSDMs must return a modifiable list, since the base output is appended to it
        // with addAll.
        List<SelfDescribingMessageDO> retSDMs =
                Layer3GraphComputationProvider.transformSDMs(sdms, logger);
        retSDMs.addAll(super.postExecute(sdms));
        return retSDMs;
    }
}
