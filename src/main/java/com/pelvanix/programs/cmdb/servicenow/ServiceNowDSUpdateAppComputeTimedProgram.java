/*
 * Records ServiceNow data source updates as they arrive and later, on a schedule, asks for
 * application computation for each affected manager once a per-customer wait time has passed.
 * execute only fills the shared concurrent map from managerId to (customerId, message timestamp),
 * and a newer update for the same manager replaces the older one, which restarts the wait.
 * batchedExecute scans that map, sends app-compute dedup SDMs for every application in the
 * inventory of each due manager, and drops the entry. The map is the only state shared between the
 * message path and the timed path, so the two can run at the same time.
 */
package com.pelvanix.programs.cmdb.servicenow;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cmdb.servicenow.ServiceNowDSUpdateEntity;
import com.pelvanix.model.cmdb.servicenow.ServiceNowManager;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.cmdb.servicenow.utils.ServiceNowProgramUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowDSUpdateAppComputeTimedProgram extends BaseSDMProcessor {
    private static final Logger logger = LoggerFactory.getLogger(ServiceNowDSUpdateAppComputeTimedProgram.class.getName());
    // managerId -> (customerId, time of the latest data source update)
    private final ConcurrentHashMap<String, Pair<Integer, Long>> dsConfigUpdateTimeMap = new ConcurrentHashMap<>();

    @Override
    protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        // Never filled, so execute always returns an empty list; its only effect is on the map.
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        logger.info("ServiceNowDSUpdateAppComputeTimedProgram execute Embedded Message Type {} source {}", inputSDM.getType(), inputSDM.getSourceId());
        for (ByteString payload : inputSDM.getPayloadsList()) {
            // A payload that fails to parse throws out of the loop, but managers from earlier
            // payloads in the same message stay recorded.
            ServiceNowDSUpdateEntity appComputeEntity = parseServiceNowDSUpdateEntity(payload);
            // The time comes from the message, not the payload, and put overwrites, so the
            // deadline always counts from the latest update seen for that manager.
            dsConfigUpdateTimeMap.put(appComputeEntity.getManagerId(), Pair.of(inputSDM.getCustomerId(), inputSDM.getTimestamp()));
        }
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> batchedExecute() throws Exception {
        super.scheduledExecute();
        logger.info("Starting ServiceNow data source update application computation program");
        List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
        Stopwatch stopWatch = Stopwatch.createStarted();
        try {
            // Read once so every entry in this scan is judged against the same instant, which is
            // also the time used for the manager lookup.
            long currentTime = Clock.instance().getCurrentTimeMillis();
            // ConcurrentHashMap iteration is weakly consistent, so entries can be removed inside
            // this loop and updates made meanwhile may or may not be seen in this pass.
            for (Map.Entry<String, Pair<Integer, Long>> entry : dsConfigUpdateTimeMap.entrySet()) {
                int customerId = entry.getValue().getLeft();
                long dsUpdateTimeStamp = entry.getValue().getRight();
                String managerId = entry.getKey();
                // Scaled by 1000 to match the millisecond timestamps; for example a wait of 300
                // gives 300000 ms, so an update at 1000000 becomes due at 1300000.
                long dsConfigModificationInterval = ServiceNowProgramUtils.getWaitTimeAfterDSUpdate(configStore, customerId) * 1000;
                // Uses >=, so an entry is due exactly at its deadline.
                if (currentTime >= (dsUpdateTimeStamp + dsConfigModificationInterval)) {
                    String key = entry.getKey();
                    sendManagerAppComputationSDMs(managerId, customerId, currentTime, retSdms);
                    // The two-argument remove deletes only if the key still maps to the pair read
                    // above; if execute stored a newer update during the scan, that entry survives
                    // and waits again. Removal happens even when sending failed, because
                    // sendManagerAppComputationSDMs catches its own errors.
                    dsConfigUpdateTimeMap.remove(key, entry.getValue());
                }

            }
            logger.info("Time taken for ServiceNow data source update application computation program is {} ms", stopWatch.stop().elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            logger.error("Could not generate SDMs for ServiceNow data source update app application computation", e);
            // propagate rethrows (wrapping checked exceptions), so the return below is skipped and
            // the SDMs collected so far are lost.
            Throwables.propagate(e);
        }
        return Optional.of(ImmutableList.copyOf(retSdms));
    }

    private ServiceNowDSUpdateEntity parseServiceNowDSUpdateEntity(ByteString payload) {
        ServiceNowDSUpdateEntity.Builder entityBuilder = ServiceNowDSUpdateEntity.newBuilder();
        try {
            // new String(byte[]) decodes with the platform default charset.
            JsonFormat.merge(new String(payload.toByteArray()), entityBuilder);
            return entityBuilder.build();
        } catch (JsonFormat.ParseException e) {
            logger.error("Error in parse and set ServiceNowDSUpdateEntity object ", e);
            throw Throwables.propagate(e);
        }
    }

    protected void sendManagerAppComputationSDMs(String managerId, int customerId, long currentTime, List<SelfDescribingMessageDO> retSdms) {
        try {
            String managerGuid = ServiceNowProgramUtils.getManagerGuid(managerId);
            // Loads the manager as of currentTime; get() throws when nothing is found, and the
            // catch below logs that and sends nothing.
            ServiceNowManager manager = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId,
                    configStore, managerGuid, "com.pelvanix.model.core.ServiceNowManager.config",
                    ServiceNowManager.class, currentTime).get();
            // Managers with no application inventory, as judged by NullOrEmpty.isFalse, produce no
            // SDMs.
            if (NullOrEmpty.isFalse(manager.getApplicationInventory())) {
                retSdms.addAll(manager.getApplicationInventory().stream().map(application -> {
                    logger.info("Sending ServiceNow application computation for: {}", application.getModelKey());
                    return ServiceNowProgramUtils.generateAppComputeDedupSDM(application.getModelKey().toMkProto(), this.getClass().getCanonicalName());
                }).collect(Collectors.toSet()));
            }
        } catch (Exception e) {
            // Swallowed so that one failing manager does not stop the scan of the others.
            logger.error("Error sending all app computation for manager: {} error: {}", managerId, e);
        }
    }
}
