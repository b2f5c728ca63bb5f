/*
 * Deletes query-index entries older than thirty days for every customer, one customer at a time,
 * through an EsQueryIndex obtained in doStart, which must run before any scheduled execution. A
 * failure for one customer is logged and the loop moves on to the next, while a failure to list
 * customers ends the run. The run emits no messages.
 */
package com.pelvanix.programs.index;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.query.common.EsQueryIndex;

public class QueryIndexCleanupProgram extends BaseSDMProcessor {

    /**
     * Passed unchanged to EsQueryIndex.cleanup, together with a timeout of 300,000 ms, which is
     * five minutes.
     */
    private static final int BATCH_SIZE = 10_000;
    private static final long TIMEOUT_MS = 300_000L;
    private EsQueryIndex queryIndex;

    @Override
    protected boolean doStart() {
        if (!super.doStart()) {
            return false;
        }

        this.queryIndex = EsQueryIndex.instance(this.esClient);

        return true;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {

        try {
            // The 30-day window is 1000L*60*60*24*30 = 2,592,000,000 ms; the L suffix keeps the
            // product in long, because it exceeds the int maximum of 2,147,483,647.
            long now = Clock.instance().getCurrentTimeMillis();
            // issue delete by query for values that are older than (now - 30 days)
            long threshold = now - 1000L * 60 * 60 * 24 * 30;

            // cleanup for all tenants
            for (int cid : configStore.getCustomerStore().listCustomers().get()) {
                cleanup(cid, threshold);
            }
        } catch (Exception e) {
            // Reached only when listing customers fails, since cleanup catches its own
            // per-customer errors.
            logger.error("Caught exception in cleaning up query index", e);
        }

        return Optional.absent();
    }

    private void cleanup(int cid, long threshold) {
        try {
            // Wall-clock time used only to log how long this customer's delete took.
            long start = System.currentTimeMillis();
            logger.info("Cleanup query index started: cid = {}, threshold = {}", cid, threshold);
            int deleted = queryIndex.cleanup(cid, threshold, BATCH_SIZE, false, TIMEOUT_MS);
            logger.info("Cleanup query index done: cid = {}, threshold = {}, deleted = {}, time taken = {}",
                    cid, threshold, deleted, System.currentTimeMillis() - start);
        } catch (Exception e) {
            logger.error("Caught exception in cleaning up query index for customer {}, {}", cid, Throwables.getStackTraceAsString(e));
        }
    }
}
