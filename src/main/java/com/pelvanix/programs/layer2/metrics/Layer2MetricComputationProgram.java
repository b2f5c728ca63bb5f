/*
 * Receives messages that each carry one key payload, and runs a Layer2 metric computation for the
 * L2 model key in it. doStart builds a single Layer2MetricComputer wired to the TSDB metric store
 * and to two writers opened under this partition's reporter id. execute asks that computer to
 * compute for the current time and emits no output messages, because results leave only through
 * the writers. checkpoint runs the base checkpoint and then flushes both writers. doStart must
 * succeed before execute or checkpoint is called, since both use the computer it creates.
 */
package com.pelvanix.programs.layer2.metrics;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.ProcessorUtils;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.metrics.MetricStoreFactory;
import com.pelvanix.storage.metrics.TsdbMetricStore;

import javax.annotation.Nonnull;

/**
 * Computes Layer2 network metrics for the L2 model key carried in each message,
 * and flushes the computed metrics on checkpoint.
 */
public class Layer2MetricComputationProgram extends BaseSDMProcessor {

    private Layer2MetricComputer l2MetricComputer;

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        // If the base start fails, the computer is never built and start reports failure.
        if (!retVal)
            return false;

        try {
            // Init Handler Class parameters
            TsdbMetricStore tsdbMetricStore = MetricStoreFactory.getInstance()
                    .getOrCreateTsdbMetricStore(metricStoreType, policyManager);
            String reporterId = ProcessorUtils.getReporterId(partitionId);
            l2MetricComputer = new Layer2MetricComputer(configStore, DataModelFactory.createFromResources(),
                    tsdbMetricStore,
                    policyManager, tsdbMetricStore.getBaseStore().writer(reporterId),
                    tsdbMetricStore.writer(reporterId));
        } catch (Exception e) {
            // propagate rethrows whatever was caught, so the following return is reached only
            // after the computer is built.
            Throwables.propagate(e);
        }

        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        // Messages with zero or several payloads are logged and dropped without any computation.
        if (inputSDM.getPayloadsCount() != 1) {
            logger.error("Payloads size unexpected {}; was expecting count to be 1", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        try {
            ModelKey modelKey = ModelKey.create(KeyMessage.parseFrom(inputSDM.getPayloads(0)).getKey());
            logger.debug("Processing Layer2 Network Metric Computation message key {} ts {}", modelKey.getKey(),
                    KeyMessage.parseFrom(inputSDM.getPayloads(0)).getTimeinstant());
            // Passing null for now makes the computer use the clock's current time, not the
            // message's timeinstant, which is only logged.
            l2MetricComputer.compute(modelKey, null);
        } catch (Exception e) {
            final String msg = String.format("Error while processing L2MetricComputations : [%s] ", e.getMessage());
            logger.error(msg, e);
            // Runtime exceptions are rethrown unchanged; checked ones are wrapped with the
            // formatted message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(msg, e);
        }
        return Optional.absent();
    }

    @Override
    public Optional<ImmutableList<SelfDescribingMessageDO>> checkpoint()
            throws Exception {
        Optional<ImmutableList<SelfDescribingMessageDO>> ret = super.checkpoint();
        // The base checkpoint result is returned unchanged; if flush throws, the exception escapes
        // and that result is not returned.
        l2MetricComputer.flush();
        return ret;
    }

}
