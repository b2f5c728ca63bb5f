/*
 * Buffers incoming messages and stores the service endpoints they describe in batches, not one
 * call at a time. execute queues each message and adds its serialized size to a running total.
 * Once the total reaches the configured byte limit, or when checkpoint runs, the queue is drained.
 * The helper then groups the drained messages into per-key lists of payloads, and each list is
 * stored as its own task on the shared executor. The helper and the queue are created in doStart,
 * so it must run before execute or checkpoint.
 */
package com.pelvanix.programs.flow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.denormalized.SepSdmPayload;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.Nonnull;

/**
 * Store service endpoints with context
 */
public class ServiceEndpointStoreProgram extends BaseSDMProcessor {

    /**
     * Default flush threshold is 2,097,152 bytes, so with 1,024-byte messages the 2,048th message
     * triggers a flush.
     */
    private static final int DEFAULT_QUEUE_SIZE = 1024 * 1024 * 2;
    public static final String STORING = "Storing";
    public static final String PRE_PROCESSING = "preProcessing";
    private ServiceEndpointHelper srvcEpHelper;
    private BlockingQueue<SelfDescribingMessageDO> queue;
    private int queuePayloadSize;
    private int maxQueueSize;
    /**
     * Default cool-off of 1,800,000 ms (30 minutes), passed to the helper with every stored
     * version.
     */
    public static final int DEFAULT_DUPLICATE_VERSION_COOL_OF_TIME = 30 * 60 * 1000;
    private long versionCoolOffTime;

    @Override
    protected boolean doStart() {
        versionCoolOffTime = sdmProcessorClassConfig.getClassProperties().getInt("VERSION_COOL_OFF_TIME_MILLIS", DEFAULT_DUPLICATE_VERSION_COOL_OF_TIME);
        maxQueueSize = sdmProcessorClassConfig.getClassProperties().getInt("QUEUE_PAYLOAD_SIZE_IN_BYTES", DEFAULT_QUEUE_SIZE);
        srvcEpHelper = new ServiceEndpointHelper(logger);
        queue = new LinkedBlockingDeque<>();
        logger.info("Max queue size {} bytes, duplicate version cool off time {} ms", maxQueueSize, versionCoolOffTime);
        return true;
    }

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        // Messages are only buffered here, and nothing is ever emitted downstream, so the result
        // is always absent.
        queue.add(inputSDM);
        queuePayloadSize += inputSDM.getSerializedSize();
        // The check uses >=, so a message that lands exactly on the limit flushes at once,
        // including that message.
        if (queuePayloadSize >= maxQueueSize) {
            _processQueue();
        }
        return Optional.absent();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint() throws Exception {
        return _processQueue();
    }

    private Optional<ImmutableList<SelfDescribingMessageDO>> _processQueue() throws Exception {
        // An empty queue returns early, which also leaves the payload counter unchanged.
        if (NullOrEmpty.isTrue(queue)) return Optional.absent();
        logger.info("SEP sdm queue has {} entries, cumulative payload {} bytes", queue.size(), queuePayloadSize);
        List<SelfDescribingMessageDO> inputSdms = new ArrayList<>();
        // drainTo moves the entries into a local list, so the queue is empty again before the
        // batch is stored.
        queue.drainTo(inputSdms);
        processSdms(inputSdms);
        queuePayloadSize = 0;
        return Optional.absent();
    }

    private void processSdms(List<SelfDescribingMessageDO> inputSdms) throws Exception {
        BatchOperation batchOperation = new BatchOperation(executor, logger);
        TimeTracker tracker = new TimeTracker();
        tracker.start(PRE_PROCESSING);
        Map<String, List<SepSdmPayload>> preProcessedSDMs = srvcEpHelper.preProcessSDMs(inputSdms);
        tracker.stop(PRE_PROCESSING);

        tracker.start(STORING);
        int totalVersions = 0;
        // Each map entry becomes one task, so different keys are stored in parallel while the
        // versions of one key are stored in list order by a single task.
        for (Map.Entry<String, List<SepSdmPayload>> entry : preProcessedSDMs.entrySet()) {
            totalVersions += entry.getValue().size();
            batchOperation.submit(() -> processSepSDM(entry.getValue()));
        }
        // Blocks until every submitted task has finished, so the storing time and the log cover
        // the whole batch.
        batchOperation.complete();
        tracker.stop(STORING);
        logger.info("Stored SEPs {} , total versions {}, time taken \n{}", preProcessedSDMs.size(), totalVersions, tracker.toString());
    }


    private void processSepSDM(List<SepSdmPayload> seps) throws Exception {
        for (SepSdmPayload sep : seps) {
            logger.info("Storing sep {} at ts {}", sep.getSepDO().getModelKey(), sep.getTs());
            srvcEpHelper.updateServiceInfo(this.configStore, sep.getSepDO(), sep.getTs(), versionCoolOffTime);
        }
    }
}
