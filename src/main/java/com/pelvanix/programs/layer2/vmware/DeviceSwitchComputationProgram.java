/*
 * Scheduled job that goes through every customer. For each one it opens a session at the current
 * time, lists the DVS ids that exist at that session's start time, and loads each DVS. For
 * N1K-backed switches it runs N1KDeviceSwitchFunction with the shared executor. It emits no
 * messages.
 */
package com.pelvanix.programs.layer2.vmware;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.DvsBackingType;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.concurrent.TimeUnit;

public class DeviceSwitchComputationProgram extends AbstractDeviceSwitchComputationProgram {

    public static final String PROGRAM_NAME = DeviceSwitchComputationProgram.class.getSimpleName();
    private int currentCustomerId = 0;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        for (Integer customerId : configStore.getCustomerStore().listCustomers().get()) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            currentCustomerId = customerId;
            // A fresh session is opened per customer, so each customer's DVS list and reads share
            // one point in time.
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore,
                    dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);

            Iterable<ModelKey.WithTime> dvsList = ConfigStoreUtils.retrieveAllIdsAt(configStore,
                    BaseCoreEntity.PropertyName._canonical.name(), ObjectType.DVS.getNumber(), session.getSessionInitTime(),
                    customerId).get();

            for (ModelKey.WithTime dvsWithTime : dvsList) {
                ModelKey dvsMK = dvsWithTime.getModelKey();
                DistributedVirtualSwitchData dvs = (DistributedVirtualSwitchData) session.get(dvsMK,
                        BaseCoreEntity.PropertyName._canonical.name()).get();

                // A DVS that cannot be loaded is skipped silently, and so is any DVS with a
                // backing type other than N1K.
                if (dvs != null) {
                    if (DvsBackingType.N1K.equals(dvs.getDvsBackingType())) {
                        N1KDeviceSwitchFunction function =
                                new N1KDeviceSwitchFunction(session, dvs, customerId, executor);
                        function.execute();
                    }
                }
            }
            // The logged time covers one customer's loop only, because the stopwatch restarts for
            // each customer.
            logger.info("END Processing DVSes. Time taken {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        }

        return Optional.absent();
    }
}
