/*
 * Periodically turns user-defined subnet version changes into id-association and physical VLAN
 * work, one customer at a time. For each customer it reads a last-run marker from the key-value
 * store and asks a retriever for subnet versions since then. It routes created, updated and
 * deleted versions to UserDefinedL2Service and collects the SDMs that update and delete return.
 * One start time, read before the loop, bounds every session and becomes every customer's new
 * marker.
 */
package com.pelvanix.programs.subnet.vlanmapping;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.UserDefinedSubnet;
import com.pelvanix.model.core.system.VersionInfoDescriptor;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timed program that processes User defined L2 Creation created by user defined environment subnets
 */
public class UserDefinedL2CreationTimedProgram extends BaseSDMProcessor {
    private static final Logger logger =
            LoggerFactory.getLogger(UserDefinedL2CreationTimedProgram.class.getName());

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception  {
        // The base class's scheduled work runs first, and its result is discarded; only this
        // method's SDMs are returned.
        super.scheduledExecute();
        logger.info("Starting VLAN creation for user defined subnets.");
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();
        int savedSdms = 0;
        try {
            // The time is captured once, so changes made while the program runs fall after the
            // saved marker and are picked up on the next run.
            long time = Clock.instance().getCurrentTimeMillis();

            for(int customerId: configStore.getCustomerStore().listCustomers().get()) {
                long lastSuccessfulRun = getLastSuccessfulRun(customerId);
                logger.info("Processing user subnet vlan mapping for customer {}. Last successful run {}",
                        customerId, lastSuccessfulRun);
                // Each customer gets a fresh session capped at the start time, so entity reads see
                // the same point in time as the marker that will be saved.
                ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore,
                        dataModel, time, changeEventQueue);
                UserDefinedSubnetVersionsRetriever retriever =
                        new UserDefinedSubnetVersionsRetriever(customerId, configStore);
                UserDefinedL2Service udl2Svc = new UserDefinedL2Service(customerId, session);

                Stopwatch stopWatch = Stopwatch.createStarted();
                Collection<VersionInfoDescriptor<UserDefinedSubnet>> verDescriptors =
                        retriever.getUserDefinedSubnetsSince(lastSuccessfulRun);
                for(VersionInfoDescriptor<UserDefinedSubnet> desc: verDescriptors) {
                    // The create path returns no SDMs; only update and delete add to retSdms.
                    if(desc.isCreated()) {
                        logger.info("Processing version info descriptor {} for create ", desc);
                        UserDefinedSubnet created = (UserDefinedSubnet) 
                            session.get(desc.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        logger.info("Creating id association and physical vlan for new user defined subnet {}",
                            created.getModelKey());
                        udl2Svc.create(created);
                    } else if(desc.isUpdated()) {
                        logger.info("Processing version info descriptor {} for update ", desc);
                        UserDefinedSubnet current = (UserDefinedSubnet)
                            session.get(desc.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        // The previous version comes from the descriptor and the current one from
                        // the session, so the service can compare old and new backing network ids.
                        UserDefinedSubnet prev = (UserDefinedSubnet) desc.getPrevVersion();
                        logger.info("Updating id association and physical vlan for user defined subnet {}. Old vlanId {}, New vlanId {}",
                            prev.getModelKey(), prev.getBackingNetworkId(), current.getBackingNetworkId());
                        retSdms.addAll(udl2Svc.update(prev, current));
                    } else {
                        // Any descriptor that is neither created nor updated is handled as a
                        // delete.
                        logger.info("Processing version info descriptor {} for delete ", desc);
                        UserDefinedSubnet deleted = (UserDefinedSubnet) desc.getPrevVersion();
                        if(deleted == null) {
                            logger.warn("Encountered a subnet that has been created and then deleted "
                                + "before the firstrun of the program. Skipping");
                            continue;
                        }
                        logger.info("Deleting id association and physical vlan for new user defined subnet {}",
                            deleted.getModelKey());
                        retSdms.addAll(udl2Svc.delete(deleted));
                    }
                }
                //save current time
                session.getConfigStore().getKeyValStore().set(customerId,
                        "USER_DEFINED_L2NETWORK.LastSuccessfulRun", Long.toString(time), Long.MAX_VALUE);
                // The count is taken only after this customer's marker is saved, so it always
                // marks the prefix of retSdms whose customers are fully recorded.
                savedSdms = retSdms.size();
                logger.info("Time taken for User defined subnet VLAN program for customer id {} is {} ms",
                        customerId, stopWatch.stop().elapsed(TimeUnit.MILLISECONDS));
            }
        } catch (Exception e) {
            logger.error("Could not process user defined subnets", e);
            // SDMs collected from earlier customers are returned, since their markers are already
            // saved; with none collected the exception is propagated. The failing customer's SDMs
            // come again on the next run.
            if (savedSdms > 0) {
                // For example, if customer A yields 3 SDMs and has its marker saved (savedSdms =
                // 3), and customer B adds 2 before throwing, only the first 3 are returned.
                return Optional.of(ImmutableList.copyOf(retSdms.subList(0, savedSdms)));
            }
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in RuntimeException, so the return below is not reached on this path.
            Throwables.propagate(e);
        }
        return Optional.of(ImmutableList.copyOf(retSdms));
    }

    /**
     * With no stored marker this returns 0, so the first run asks for every subnet version since
     * time 0.
     */
    private long getLastSuccessfulRun(int customerId) throws Exception  {
        ConfigStore.KeyValueStore kvstore = configStore.getKeyValStore();
        // The key must match the one written in scheduledExecute, or every run starts again from
        // 0.
        String lastSuccessfulRun = kvstore.get(customerId, "USER_DEFINED_L2NETWORK.LastSuccessfulRun").get();
        return lastSuccessfulRun == null ? 0 : Long.parseLong(lastSuccessfulRun);
    }
}
