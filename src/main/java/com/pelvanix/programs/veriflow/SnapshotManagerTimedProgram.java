/*
 * Once per scheduled run, walks every customer and emits a snapshot-create message for each one
 * whose previous snapshot has finished. doStart builds the SnapshotManagerService that
 * scheduledExecute relies on, so runs only work after a successful start. For each customer the
 * steps run in a fixed order: completion check, retention cleanup, Veriflow check, device
 * timestamp collection, manager ID filtering, empty-snapshot check, then message creation.
 * Exceptions are caught per customer, so one failing customer only loses its own message.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.deploymentdef.DeploymentUtils;
import com.pelvanix.healthandmetrics.PelvanixMetrics;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.NetworkSnapshot;
import com.pelvanix.model.veriflow.SnapshotPipelineStage;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfSnapshotUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically requests a new snapshot per customer with the latest device marker pairs.
 */
public class SnapshotManagerTimedProgram extends BaseSDMProcessor {

	private static final Logger logger = LoggerFactory.getLogger(SnapshotManagerTimedProgram.class.getName());

	private SnapshotManagerService snapshotManagerService;

	@Override
	public boolean doStart() {
		// If the base start fails, the service is never built and the program reports failure.
		boolean retVal = super.doStart();
		if (!retVal) {
			return false;
		}
		snapshotManagerService = new SnapshotManagerService(configStore, metricStore, esClient, dataModel, policyManager, schema, executor,
				changeEventQueue);
		return true;
	}

	@Override
	protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
		logger.info("Snapshot manager invoked..");
		// `now` is the time used for the device timestamp pairs and stamped on the create message;
		// currentTs is used only to read the previous snapshot.
		long now = Clock.instance().getCurrentTimeMillis();
		Iterable<Integer> cids = configStore.getCustomerStore().listCustomers().get();
		List<SelfDescribingMessageDO> sdms = new ArrayList<>();
		long currentTs = Clock.instance().getCurrentTimeMillis();
		for (Integer cid : cids) {
			try {
				// this prevents snapshot creation if previous one hasn't completed
				ModelKey snapshotMK = VfSnapshotUtils.getSnapshotMk(cid, configStore);
				NetworkSnapshot prevSnapshot = ConfigStoreUtils
						.retrieveCanonicalObjectAsync(configStore, snapshotMK, NetworkSnapshot.class, currentTs).get();
				if (prevSnapshot != null && !snapshotManagerService.checkSnapshotCompletion(prevSnapshot)) {
					logger.warn("Skipping snapshot creation for {} since previous snapshot not completed", snapshotMK);
					continue;
				}
				// Retention cleanup runs before the Veriflow check, so it still happens when
				// Veriflow is disabled. A cleanup failure blocks the new snapshot for this
				// customer only.
				if (snapshotManagerService.shouldTriggerRetention(cid)) {
					try {
						snapshotManagerService.doFilesCleanup(snapshotMK, prevSnapshot);
					} catch (Exception e) {
						CommonUtils.logException(logger, e, "Exception in cleaning up snapshot files, won't build new snapshots.",
								Collections.emptySet());
						continue;
					}
				}
				if (!DeploymentUtils.isVeriflowEnabled()) {
					logger.info("Veriflow is disabled for CID {}. Not triggering the pipeline.", cid);
					continue;
				}

				// step3: compute the device marker timestamps for the snapshot
				Map<ModelKey, Long> deviceTs = VfSnapshotUtils.getDeviceTsPairsForSnapshot(configStore, now, cid);

				logger.info("Count of devices in snapshot = {}", deviceTs.size());
				PelvanixMetrics.gauge(SnapshotManagerService.SNAP_NUM_DEVICE_MARKERS, deviceTs::size, PelvanixMetrics.DD_REPORTER,
						"cid", Integer.toString(cid));

				// Removes entries from deviceTs in place, which is why the size is logged again
				// after it.
				snapshotManagerService.filterManagerIds(deviceTs, cid);

				logger.info("Count of devices in snapshot post manager ID filtering = {}", deviceTs.size());

				// skip when there are no devices and the previous snapshot is absent or already an empty, finished one
				if (deviceTs.isEmpty() && (prevSnapshot == null || (prevSnapshot.getDevices().isEmpty()
						&& prevSnapshot.getStage() == SnapshotPipelineStage.NB_DONE))) {
					logger.info("Current and prev snapshot are empty. Skipping snapshot creation");
					continue;
				}

				// step4: request creation of the new snapshot
				sdms.add(SnapshotLifecycleSDMsFactory.snapshotCreateSDM(snapshotMK, deviceTs, now));
			} catch (Exception e) {
				// Logged and swallowed so the loop moves on to the next customer.
				logger.error("Error while triggering new snapshot for customer {}", cid, e);
			}
		}
		// When no customer qualifies, the result is present but holds an empty list.
		return Optional.of(ImmutableList.copyOf(sdms));
	}
}
