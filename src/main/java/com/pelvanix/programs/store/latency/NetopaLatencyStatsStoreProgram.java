/*
 * Saves each reporter's latency stats in the customer's key-value store, overwriting the previous
 * value, and then checks every latency-enabled NSX data source for hosts whose last-received
 * timestamp is too old. doStart reads the no-data threshold from policy once, and execute uses it
 * for every message. Each message opens a session at its own timestamp. All stats are written and
 * awaited before the no-data check runs, which yields open or close events.
 */
package com.pelvanix.programs.store.latency;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.latency.LatencyRawStats;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.latency.mapper.LatencyStatUtil;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class NetopaLatencyStatsStoreProgram extends BaseSDMProcessor {

    /**
     * Default threshold in minutes, used when the policy has no value; doStart converts it to
     * milliseconds.
     */
    private static final long NO_DATA_TIME_LIMIT = 30;

    private long noDataThresholdInMillis;

    @Override
    protected boolean doStart() {
        boolean status = super.doStart();
        // The policy value is in minutes, so 30 becomes 30 * 60 * 1000 = 1,800,000 ms. The value
        // is computed even when super.doStart() returned false.
        this.noDataThresholdInMillis = policyManager.getSystemValue(0,
                IPolicyManager.NAMESPACE.NETOPA_POLICY.value,
                IPolicyManager.PROPERTY.NETOPA_HOST_NO_DATA_THRESHOLD_ALERT_IN_MINUTE.value,
                NO_DATA_TIME_LIMIT) * 60 * 1000;

        return status;
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        List<SelfDescribingMessageDO> retSdms = new ArrayList<>();

        final long ts = inputSDM.getTimestamp();
        final int cid = inputSDM.getCustomerId();

        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, ts,
                changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);

        ConfigStore.KeyValueStore kvStore = session.getConfigStore().getKeyValStore();
        for (ByteString payload : inputSDM.getPayloadsList()) {
            LatencyRawStats stats = LatencyRawStats.parseFrom(payload);
            String reporterId = stats.getReporter().getReporterId();
            String reporterType = stats.getReporter().getReporterType().name();

            for (LatencyRawStats.Stat s : stats.getStatList()) {
                // For example, reporter "10", type HOST and stat LAST_RECEIVED_TIMESTAMP give the
                // key "netopa_latency_stat_10_HOST_LAST_RECEIVED_TIMESTAMP", which is the form
                // LatencyStatUtil.loadAllStats reads back.
                String key = LatencyStatUtil.getStatsKey(reporterId, reporterType, s.getStatsType().name());

                //always store latest value
                kvStore.set(cid, key, String.valueOf(s.getValue()), Long.MAX_VALUE).get();
                logger.info("Stats stored for reporter type {} id {} stat type {} stat value {}", reporterType,
                        reporterId, s.getStatsType().name(), s.getValue());
            }
        }

        // Runs on every message, whatever reporter sent it, and checks all NSX data sources of the
        // customer.
        retSdms.addAll(LatencyStatUtil.generateEventSDMIfNoData(cid, ts, noDataThresholdInMillis, session,
                sessionUtils));

        // Always present, even when empty; a parse failure in the loop throws instead.
        return Optional.of(ImmutableList.copyOf(retSdms));
    }
}
