/*
 * Finds stale IP endpoint entities on a schedule and deletes them. The start-up step reads the
 * staleness window and per-customer cap from class properties, and turns the program off on demo
 * systems. On each run, every customer's endpoint IP ids active at one shared timestamp are
 * listed, capped, and handed to a batch of tasks. Each task loads the entity and deletes it only
 * when it has no numbered network interfaces and its activity is missing or older than the window.
 */
package com.pelvanix.programs.flow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.DemoConfiguration;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Activity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.tuple.Pair;

public class IpEndpointClosureProgram extends BaseSDMProcessor {
    private final Map<String, String> tagsMap = new HashMap<>();

    private long stalenessThreshold;
    private int maxIpsToProcess;

    private static final String MAX_IPS = "MAX_IPS";

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        // Returning false here, whether from a failed parent start or on a demo system, leaves
        // both settings unset and stops the program.
        if (retVal && !DemoConfiguration.getInstance(policyManager).isDemoSystem()) {
            // The property is read in seconds and stored in milliseconds. The default of 172,800 s
            // becomes 172,800,000 ms, matching the millisecond clock and activity timestamps it is
            // compared with.
            stalenessThreshold = sdmProcessorClassConfig.getClassProperties().getLong("STALENESS_THRESHOLD_SECS", 2L * 24 * 60 * 60) * 1000L;
            maxIpsToProcess = sdmProcessorClassConfig.getClassProperties().getInt(MAX_IPS, 100000);
            logger.info("stalenessThreshold {} Seconds, maxIpsToProcess={}", stalenessThreshold, maxIpsToProcess);
            // tagsMap belongs to this instance, so each program carries its own tags.
            tagsMap.put("pid", sdmProcessorConfig.getUID());
            tagsMap.put("partitionid", String.valueOf(partitionId));
            return true;
        } else {
            logger.info("Stopping IpEndpointClosureProgram.");
            return false;
        }
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        // One timestamp is used for every read, the shuffle seed and every delete in this run, so
        // all customers are judged at the same instant.
        long currentTime = Clock.instance().getCurrentTimeMillis();
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        for (int cid: configStore.getCustomerStore().listCustomers().get()) {

            // get active eips at currentTime
            Iterable<Pair<Long, Long>> eps = configStore.getAllObjectIdsAt(cid, 541, BaseCoreEntity.PropertyName._canonical.name(),
                    currentTime, ConfigStoreUtils.isIndexable(BaseCoreEntity.PropertyName._canonical.name(), ObjectType.ENDPOINT_IP_ENTITY_VALUE)).get();

            List<Long> eipOids = new ArrayList<>();
            eps.forEach(eipPair -> eipOids.add(eipPair.getLeft()));

            // Over the cap, the ids are shuffled with a time-based seed, so later runs reach
            // different endpoints. With 150,000 active and a cap of 100,000, a random 100,000 are
            // checked.
            if (eipOids.size() > maxIpsToProcess) {
                Collections.shuffle(eipOids, new Random(currentTime));
                ProgramUtils.logWFCountMetric(ProgramUtils.MAX_TRIGGER_THRESHOLD_EXCEED, tagsMap, 1);
            }

            int eipsToProcess = Math.min(eipOids.size(), maxIpsToProcess);
            logger.info("for cid {}, at time {} active EIP count = {}, maxIpsToProcess = {}, selecting {} " +
                            "EIPs randomly to check for closure", cid, currentTime, eipOids.size(), maxIpsToProcess, eipsToProcess);

            for (int i = 0; i < eipsToProcess; i++) {
                final long eip = eipOids.get(i);
                batchOperation.submit(() -> fetchAndDeleteEligibleEIP(cid, configStore, currentTime, eip));
            }
        }

        // Tasks for all customers are submitted before this single completion call.
        batchOperation.complete();

        return Optional.absent();
    }

    private void fetchAndDeleteEligibleEIP(int cid, ConfigStore configStore, long currentTime, long oid) throws ExecutionException, InterruptedException {
        ModelKey mk = ModelKey.create(cid, ObjectType.ENDPOINT_IP_ENTITY_VALUE, oid);
        EndpointIPEntity endpointIPEntity = ConfigStoreUtils.retrieveCanonicalObjectAsync(configStore, mk, EndpointIPEntity.class, currentTime).get();
        // Entities that are missing or still have numbered network interfaces are left alone. The
        // activity lookup is skipped for them.
        if (null != endpointIPEntity && NullOrEmpty.isTrue(endpointIPEntity.getNumberedNetworkInterfaces())) {
            Activity activity = ConfigStoreUtils.retrieveActivityAsync(configStore, mk, currentTime).get();
            tyrCloseEIP(cid, configStore, currentTime, mk, activity);
        }
    }

    private void tyrCloseEIP(int cid, ConfigStore configStore, long ts, ModelKey mk, Activity activity) {
        // Missing activity counts as stale. With ts 10,000,000,000 and activity at 9,800,000,000,
        // the 200,000,000 ms gap exceeds the 172,800,000 default, so the canonical property is
        // deleted at ts.
        if (activity == null || ts - activity.getTimestamp() > stalenessThreshold) {
            // Close IP Endpoint
            ConfigStoreUtils.delete(cid, configStore, mk, BaseCoreEntity.PropertyName._canonical.name(), ts, false);
            logger.info("closed EIP {}", mk);
        }
    }
}
