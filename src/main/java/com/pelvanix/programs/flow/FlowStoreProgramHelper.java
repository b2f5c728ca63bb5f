package com.pelvanix.programs.flow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.diff.ChangeResult;
import com.pelvanix.model.core.system.diff.ProtoMessageDiffer;
import com.pelvanix.model.denormalized.FlowInfoDO;
import com.pelvanix.model.denormalized.FlowInfoDOOrBuilder;
import com.pelvanix.model.flow.base.TriggerType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.query.runner.Utils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Applies one FlowInfo state transition per call to the config store. A flow counts as finalized
 * when its lastActivity is Long.MAX_VALUE. flowClosureCount tracks how often a flow has been
 * closed.
 */
public class FlowStoreProgramHelper {
	private final ConfigStore configStore;
	private final ProtoMessageDiffer differ;
	private final FlowDiffProcessor diffProcessor;
	private final int maxAllowedFlowClosure;

	private static final String CHURN = PelvanixMetrics.createMetricName(FlowStoreProgram.class, "churn");
	private static final String CHURN_REASON = PelvanixMetrics.createMetricName(FlowStoreProgram.class, "churnReason");
	/**
	 * This map is static, so every helper instance shares the churn-reason gauges, and each
	 * customer and property path registers its gauge at most once.
	 */
	private static final Map<Integer, Map<String, AtomicLong>> churnCountByPath = Maps.newConcurrentMap();

	private final Logger logger;

	private static final String SDM_TYPE = PelvanixMetrics.createMetricName(FlowStoreProgram.class, "sdmType");

	private static final String IGNORED_CLOSURE_SUFFIX = "_CLOSURE_IGNORED";
	private static final String FORCED_CLOSURE_SUFFIX = "_CLOSURE_FORCED";

	public FlowStoreProgramHelper(ConfigStore configStore, ProtoMessageDiffer differ, FlowDiffProcessor diffProcessor,
			int maxAllowedFlowClosure, Logger logger) {
		this.configStore = configStore;
		this.differ = differ;
		this.diffProcessor = diffProcessor;
		this.maxAllowedFlowClosure = maxAllowedFlowClosure;
		this.logger = logger;
	}

	/**
	 * Main method for Flow DB state management, given current and previous version of FlowInfo. Main outcomes:
	 * 1. new flow is created and record versioned.
	 * 2. a flow is finalized and closed.
	 * 3. a flow is updated in place.
	 * 4. a flow is ended(closed) on current storeTimestamp while a new flow instance is created.
	 *
	 * @param flowMK Model key for the flow being stored.
	 * @param oldFlow possibly null previous version of flow.
	 * @param newFlow current version of the flow to be stored.
	 * @param triggerTs must be later than both storeTs and lastVersionTs.
	 * @param oldFlowVersionTime the last version time of the flow version being closed.
	 * @param minActivity earliest activity timestamp kept when the old flow is finalized.
	 * @param forceCreateVersion flag to force create new version of old and new flows.
	 * @param triggerType type of the trigger, used in closure logs and metrics.
	 */
	public void storeFlow(ModelKey flowMK,
						  @Nullable FlowInfoDO.Builder oldFlow,
						  @Nullable FlowInfoDO.Builder newFlow,
						  long triggerTs,
						  long oldFlowVersionTime,
						  long minActivity,
						  boolean forceCreateVersion,
						  TriggerType triggerType) throws Exception {

		// Handle the case when old flow is loaded from direct db and is of an older schema.
		if (shouldMigrateOldVersionFlow(oldFlow, newFlow)) {
			// shouldMigrateOldVersionFlow returned true, so both builders are non-null here.
			// Migration replaces the normal action handling entirely.
			final boolean storeName = !oldFlow.getName().equals(newFlow.getName());
			migrateOldVersionFlow(flowMK, oldFlow, newFlow, triggerTs, oldFlowVersionTime, storeName);
			return;
		}

		// DO_NOTHING matches no case below, so nothing is stored and no churn is counted.
		final FlowDiffProcessor.Action action = getAction(flowMK, oldFlow, newFlow, forceCreateVersion);
		switch (action) {
			case CREATE:
				createOrUpdateFlowWithEmptyActivity(flowMK, newFlow, triggerTs, true);
				trackFlowChurn(flowMK, "new");
				break;
			case CLOSE:
				closeFlow(flowMK, oldFlow, triggerTs, oldFlowVersionTime, minActivity, triggerType);
				trackFlowChurn(flowMK, "closed");
				break;
			case UPDATE_LATEST:
				updateFlow(flowMK, oldFlow, newFlow, triggerTs, oldFlowVersionTime);
				trackFlowChurn(flowMK, "updated");
				break;
			case RECORD_VERSION:
				recordNewVersionFlow(flowMK, oldFlow, newFlow, triggerTs, oldFlowVersionTime, minActivity, triggerType);
				trackFlowChurn(flowMK, "updated");
				break;
		}
	}

	/**
	 * Two scenarios:
	 * 1. Flow closed and name is also updated.
	 * 2. TTL close with old and new copies the same version.
	 */
	private void closeFlow(ModelKey flowMK,
						   FlowInfoDO.Builder oldFlow,
						   long triggerTs,
						   long oldFlowVersionTime,
						   long minActivity,
						   TriggerType triggerType) throws Exception{
		// Active DP ids are cleared before finalizing, so the closed record is stored without
		// them.
		oldFlow.clearActiveDPIds();
		finalizeFlow(flowMK, oldFlow, triggerTs, oldFlowVersionTime, minActivity, triggerType);
	}

	/**
	 * Compute the next store timestamp for Insert or Update of a denorm object.
	 *
	 * @param triggerTs the timestamp of latest flow trigger.
	 * @param flowLastVersionTime the timestamp when existing row is updated to the store.
	 * @param flowLastActivity the last activity of the existing flow row.
	 */
	 long getFlowStoreTime(long triggerTs, long flowLastVersionTime, long flowLastActivity) {
		// A finalized flow has lastActivity Long.MAX_VALUE, and adding 1 to it would wrap to
		// Long.MIN_VALUE, so only the version time is used. Example: triggerTs 100,
		// lastVersionTime 90, lastActivity 120 gives max(100, 121) = 121. With lastActivity at
		// MAX_VALUE the same inputs give max(100, 91) = 100.
		if (flowLastActivity == Long.MAX_VALUE) {
			return Math.max(triggerTs, flowLastVersionTime + 1);
		}
		return Math.max(triggerTs, Math.max(flowLastVersionTime, flowLastActivity) + 1);
	}

	private FlowDiffProcessor.Action getAction(ModelKey flowMK, FlowInfoDOOrBuilder oldFlow, FlowInfoDOOrBuilder currFlow, boolean forceCreateVersion) {
		// The null checks run before forceCreateVersion, so a forced version needs both copies
		// present.
		if (oldFlow == null && currFlow == null) {
			return FlowDiffProcessor.Action.DO_NOTHING;
		}
		if (oldFlow == null) {
			return FlowDiffProcessor.Action.CREATE;
		}
		if (currFlow == null) {
			return FlowDiffProcessor.Action.CLOSE;
		}
		// close already processed, and currFlow didn't resurrect
		if (forceCreateVersion) {
			return FlowDiffProcessor.Action.RECORD_VERSION;
		}
		// The diff runs only when both copies exist and no version is forced. Churn reasons are
		// counted only on this path.
		final ChangeResult result = differ.same(oldFlow, currFlow, Sets.newHashSet());
		final List<PropertyChange> effectiveChanges = result.getEffectiveChanges();
		trackFlowChurnReason(flowMK, effectiveChanges);
		final FlowDiffProcessor.Action action = diffProcessor.process(effectiveChanges);
		// check if a finalized flow should be created again.
		if (action == FlowDiffProcessor.Action.DO_NOTHING && isFinalized(oldFlow)) {
			return FlowDiffProcessor.Action.UPDATE_LATEST;  // close flow resurrection
		}
		return action;
	}

	private void recordNewVersionFlow(ModelKey flowMK,
									  FlowInfoDO.Builder oldFlow,
									  FlowInfoDO.Builder currFlow,
									  long triggerTs,
									  long lastVersionTime,
									  long minActivity,
									  TriggerType triggerType) throws Exception {
		final boolean storeName = !oldFlow.getName().equals(currFlow.getName());
		// Finalizing an already finalized flow would count as a repeat closure, so that step is
		// skipped and only the new copy is written.
		if (isFinalized(oldFlow)) {
			// if the previous flow has finalized just update the latest one, no need to close it.
			createOrUpdateFlowWithEmptyActivity(flowMK, currFlow, triggerTs, storeName);
		} else {
			// record a new version of flow.
			finalizeFlow(flowMK, oldFlow, triggerTs, lastVersionTime, minActivity, triggerType);
			// The old version is written at its own version time first, then the new one is stored
			// at triggerTs with empty activity.
			createOrUpdateFlowWithEmptyActivity(flowMK, currFlow, triggerTs, storeName);
		}
	}

	private void updateFlow(ModelKey flowMK,
							FlowInfoDO.Builder oldFlow,
							FlowInfoDO.Builder currFlow,
							long triggerTs,
							long lastVersionTime) throws Exception {
		// The row is rewritten at lastVersionTime rather than versioned, so the day buckets
		// gathered by the old copy carry over.
		currFlow.clearActivity();
		currFlow.addAllActivity(oldFlow.getActivityList());
		currFlow.setSchemaVersion(2);
		resetClosureCount(currFlow);

		if (isFinalized(oldFlow)) {
			currFlow.setLastActivity(triggerTs);
		} else {
			currFlow.setLastActivity(oldFlow.getLastActivity());
		}

		final boolean storeName = !oldFlow.getName().equals(currFlow.getName());
		ConfigStoreUtils.storeDenormObject(this.configStore, flowMK, currFlow.build(),
				BaseCoreEntity.PropertyName._denorm.name(), lastVersionTime, storeName);
	}

	private void resetClosureCount(FlowInfoDO.Builder flowInfo) {
		if (flowInfo.getFlowClosureCount() != 0) {
			flowInfo.setFlowClosureCount(0);
		}
	}

	private void finalizeFlow(ModelKey flowMK,
							  FlowInfoDO.Builder oldFlow,
							  long triggerTs,
							  long oldFlowVersionTime,
							  long minActivity,
							  TriggerType triggerType)
			throws Exception{
		if (isFinalized(oldFlow)) {
			final int flowClosureCount = oldFlow.getFlowClosureCount();
			// Repeat closures of a finalized flow are stored until the count reaches
			// maxAllowedFlowClosure. After that the call returns without storing. With a limit of
			// 3, the 2nd and 3rd closures are stored and the 4th is dropped.
			if (flowClosureCount >= this.maxAllowedFlowClosure) {
				logger.warn("Flow closure attempted repeatedly for closed flow {} trigger_type={}",
						oldFlow.getModelKey(), triggerType);
				PelvanixMetrics.counter(SDM_TYPE, PelvanixMetrics.DD_REPORTER, "sdm_sub_type", triggerType + IGNORED_CLOSURE_SUFFIX).inc();
				return;
			} else {
			logger.warn("Flow closure attempted again for closed flow {} trigger_type={}",
						oldFlow.getModelKey(), triggerType);
				PelvanixMetrics.counter(SDM_TYPE, PelvanixMetrics.DD_REPORTER, "sdm_sub_type", triggerType + FORCED_CLOSURE_SUFFIX).inc();
			}
		}

		oldFlow.setFlowClosureCount(oldFlow.getFlowClosureCount() + 1);

		// only updateActivity for the first closure to avoid buffered flow closures broadening the activity
		if (oldFlow.getFlowClosureCount() == 1) {
			updateActivity(oldFlow, triggerTs, minActivity);
			oldFlow.setSchemaVersion(2);
			oldFlow.setLastActivity(Long.MAX_VALUE);
		}
		// The flow is written at the old version time with storeName false, so the existing
		// version is overwritten rather than a new one created.
		ConfigStoreUtils.storeDenormObject(this.configStore, flowMK, oldFlow.build(),
				BaseCoreEntity.PropertyName._denorm.name(), oldFlowVersionTime, false);
	}

	/**
	 * Update the daylist of pastFlow with the activity range from (pastLastActivity, currLastActivity]
	 * Time range (pastLastActivity, currLastActivity] is mapped to python range([past, curr))
	 * Possible error include current and past flow have the same daily bucket.
	 */
	@VisibleForTesting
	void updateActivity(final FlowInfoDO.Builder oldFlow, long triggerTs, long minActivity) {
		final List<Integer> prev = oldFlow.getActivityList();
		final List<Integer> curr = Utils.getDayBucketRange(oldFlow.getLastActivity(), triggerTs);
		// An empty range leaves the activity list unchanged, including any buckets older than
		// minActivity.
		if (NullOrEmpty.isTrue(curr)) {
			return;
		}
		final TreeSet<Integer> merged = new TreeSet<>(prev);
		merged.addAll(curr);
		int min = Utils.getDayBucket(minActivity);
		// A TreeSet iterates in ascending order, so removal stops at the first bucket at or above
		// the bucket of minActivity, and that bucket is kept. Example: buckets {3, 5, 8} with a
		// min bucket of 5 leave {5, 8}.
		Iterator<Integer> it = merged.iterator();
		while (it.hasNext() && it.next() < min) {
			it.remove();
		}
		oldFlow.clearActivity();
		oldFlow.addAllActivity(merged);
	}

	private void createOrUpdateFlowWithEmptyActivity(ModelKey flowMK, FlowInfoDO.Builder flow, long ts, boolean storeName) throws Exception {
		// Rows written with schema version 2 no longer qualify for shouldMigrateOldVersionFlow.
		flow.setSchemaVersion(2);
		// lastActivity and the store time are both ts, so the row starts a fresh activity window
		// at that time.
		flow.setLastActivity(ts);
		flow.clearActivity();
		resetClosureCount(flow);
		ConfigStoreUtils.storeDenormObject(this.configStore, flowMK, flow.build(), BaseCoreEntity.PropertyName._denorm.name(), ts, storeName);
	}

	private boolean isFinalized(FlowInfoDOOrBuilder flow) {
		// Only an explicitly set MAX_VALUE marks a flow as finalized.
		return flow.hasLastActivity() && flow.getLastActivity() == Long.MAX_VALUE;
	}


	private void migrateOldVersionFlow(ModelKey flowMK, FlowInfoDO.Builder oldFlow, FlowInfoDO.Builder currFlow,
									   long triggerTs, long lastVersionTime, boolean storeName) throws Exception {
		final ChangeResult result = differ.same(oldFlow, currFlow, Sets.newHashSet());
		// A null diff result is treated as having no changes.
		final FlowDiffProcessor.Action action = diffProcessor.process(result == null ? new ArrayList<>() : result.getEffectiveChanges());
		if (action == FlowDiffProcessor.Action.RECORD_VERSION) {
			// new flow instance with new set of properties
			createOrUpdateFlowWithEmptyActivity(flowMK, currFlow, triggerTs, storeName);
		} else {
			// simply extend the lifetime of existing flow to capture all possible activity.
			// because of the new changes, any false positive activity seen by the old flow would be covered by the new activity range.
			createOrUpdateFlowWithEmptyActivity(flowMK, currFlow, lastVersionTime, storeName);
		}
	}

	private boolean shouldMigrateOldVersionFlow(FlowInfoDO.Builder oldFlow, FlowInfoDO.Builder currFlow) {
		// Migration applies only when the stored copy lacks schema version 2 and the incoming copy
		// has it.
		return oldFlow != null && currFlow != null
				&& (!oldFlow.hasSchemaVersion() || oldFlow.getSchemaVersion() != 2)
				&& currFlow.hasSchemaVersion() && currFlow.getSchemaVersion() == 2;
	}

	private void trackFlowChurn(ModelKey modelKey, String tag) {
		PelvanixMetrics.counter(CHURN, PelvanixMetrics.DD_REPORTER, "cid", Integer.toString(modelKey.getCustomerId()), "churn_type", tag).inc();
	}

	@VisibleForTesting
	static AtomicLong counterFor(int customerId, String propPath) {
		// computeIfAbsent at both levels registers each gauge once. Later calls return the same
		// counter.
		final Map<String, AtomicLong> perCustomerCounters = churnCountByPath.computeIfAbsent(customerId, k -> Maps.newConcurrentMap());
		return perCustomerCounters.computeIfAbsent(propPath, path -> {
			final AtomicLong churnReasonCount = new AtomicLong();
			PelvanixMetrics.gauge(CHURN_REASON, churnReasonCount::get, PelvanixMetrics.DD_REPORTER, "cid", Integer.toString(customerId), "proppath", path);
			return churnReasonCount;
		});
	}

	private void trackFlowChurnReason(ModelKey modelKey, List<PropertyChange> propertyChanges) {
		for (PropertyChange change : propertyChanges) {
			// Counts accumulate for the life of the process. Each effective change adds one to the
			// counter for its property path.
			final AtomicLong atomicLong = counterFor(modelKey.getCustomerId(), change.getPropertyPath());
			atomicLong.incrementAndGet();
		}
	}
}
