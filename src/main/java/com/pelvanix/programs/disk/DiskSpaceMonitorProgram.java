/*
 * Runs on a schedule and, when disk prediction is enabled, predicts data disk usage for every
 * collector node of each non-system customer and, on on-prem deployments, for every platform node.
 * scheduledExecute fills the customerIds and session fields that every later step reads, so those
 * steps only work after it. For each node the InfraNode is loaded, its used disk metric over the
 * last historyDays days is fetched, -1 padding is dropped, values are converted to GB and a
 * DiskSpacePredictorModel is built. Platform nodes choose the prediction horizon and the time at
 * which GB to add is measured from when retention will start deleting data. Each result is stored
 * Base64-encoded in the key-value store under a per-node key.
 */
package com.pelvanix.programs.disk;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.DeploymentType;
import com.pelvanix.common.NodeDataSizePrediction;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.metricseval.MetricsHelper;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.common.RETENTION_DATA_TYPE;
import com.pelvanix.storage.common.RetentionData;
import com.pelvanix.storage.common.RetentionManager;
import com.pelvanix.storage.common.TimeSeriesFilter;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.KeyValueStoreUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class DiskSpaceMonitorProgram extends BaseSDMProcessor {

  private NodeIdService nodeIdService;
  private SearchUtils searchUtils;
  private MetricsHelper metricsHelper;
  /**
   * Reloaded on each scheduled run; read by predictDiskUsageForCollector and
   * getMaxRetentionDaysInMillis.
   */
  private List<Integer> customerIds;

  public static final String HISTORY_DAYS = "HISTORY_DAYS";
  private static final String USED_DISK_METRIC = "vRNI.used.disk.rate.average.number";

  // No of days of history data to consider for predicting disk space.
  private int historyDays = 1;
  /**
   * Used to pick the metric query resolution so that about this many points per day are requested.
   */
  private static final int DESIRED_POINT_PER_DAY = 3;
  // Only till this no of days, predict disk space, if the disk is not getting full till then
  // 'isDiskGoingToBeFull' flag in the output data will be set to false.
  private static final long DEFAULT_DAYS_TO_PREDICT = 10;
  // No of days for which amount of disk space to be requested.
  public static final int DAYS_TO_CALCULATE_GB_TO_ADD = 60;
  /**
   * Extra GB added when retention starts within the 60-day window, as a margin for growth until
   * then.
   */
  private static final int GRACE_GB_TO_ADD = 10;

  private RetentionManager retentionManager;
  /**
   * Read session opened at the run's end timestamp and shared by all node lookups in that run.
   */
  private IReadSession session;

  public DiskSpaceMonitorProgram(){
    super();
  }

  @Override
  protected boolean doStart() {
    boolean retVal = super.doStart();
    if (!retVal) {
      return false;
    }

    // Defaults to 5 when the property is missing, replacing the field's initial value of 1.
    historyDays = classProperties.getInt(HISTORY_DAYS, 5);
    nodeIdService = new NodeIdService(configStore);
    searchUtils = new SearchUtils(dataModel, schema, configStore, metricStore, esClient, true);
    metricsHelper = new MetricsHelper(dataModel, metricStore, configStore, StoreProgramLibrary.schema);
    retentionManager = new RetentionManager(policyManager);

    return super.doStart();
  }

  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>>  scheduledExecute() {
    boolean diskPredEnabled = featureManager.isFeatureEnabled(0, ObjectInfo.FeatureType.DISK_PREDICTION);
    if (!diskPredEnabled) {
      logger.info("Disk Space prediction is disabled");
      return Optional.absent();
    }
    logger.info("Going to run DiskSpaceMonitorProgram");
    // Computed once per run so every node is measured over the same window.
    Pair<Long, Long> startAndEndTimestamp = getStartAndEndTimestamp();
    long startTs = startAndEndTimestamp.getLeft(), endTs = startAndEndTimestamp.getRight();

    try {
      // Waits on the customer listing; any failure here aborts the whole run.
      customerIds = Lists.newArrayList(configStore.getCustomerStore().listCustomers().get());
    } catch (Exception e) {
      logger.error("Failed to get customer ids", e);
      return Optional.absent();
    }

    if (NullOrEmpty.isTrue(customerIds)) {
      logger.error("Customer list is empty");
      return Optional.absent();
    }

    // Must be set before the prediction steps, since getNodeData reads it.
    session = SessionFactory.getInstance().getReadSession(configStore, endTs);

    predictDiskUsageForCollector(startTs, endTs);
    // Collector nodes are predicted on every deployment type, platform nodes only on on-prem.
    if (CommonUtils.getDeploymentType() == DeploymentType.onprem) {
      predictDiskUsageForPlatform(startTs, endTs);
    }

    // Results are written to the key-value store as a side effect, so nothing is emitted.
    return Optional.absent();
  }

  @VisibleForTesting
  Pair<Long, Long> getStartAndEndTimestamp() {
    long endTs = System.currentTimeMillis();
    // Example: with historyDays 5 the window starts 432,000,000 ms (5 days) before now.
    return ImmutablePair.of(endTs - TimeUnit.DAYS.toMillis(historyDays), endTs);
  }

  /**
   * For onprem deployment
   * @param startTs
   * @param endTs
   */
  @VisibleForTesting
  void predictDiskUsageForPlatform(long startTs, long endTs) {
    try {
      // If the id list cannot be read no platform node is predicted; a failure on one node is
      // logged and the loop moves on.
      List<String> iids = KeyValueStoreUtils.getPlatformIdList(configStore.getKeyValStore());

      for (String iid: iids) {
        try {
          // Platform nodes are resolved without a customer, so the customer id is null.
          calculateDiskPredictionData(null, iid, startTs, endTs, ObjectType.PLATFORM_NODE);
        } catch (Exception e) {
          logger.error("Failed to perform disk space prediction for platform node with iid {}", iid);
        }
      }
    } catch (Exception ex) {
      logger.error("Failed to fetch platform iids ", ex);
    }
  }

  @VisibleForTesting
  boolean isSuperTenant(int custId) {
    return CommonUtils.isSystemCid(custId);
  }

  @VisibleForTesting
  void predictDiskUsageForCollector(long startTs, long endTs) {
    ConfigStore.KeyValueStore keyValStore = configStore.getKeyValStore();

    for (int customerId: customerIds) {
      // System customers have no collector nodes to predict for here.
      if (isSuperTenant(customerId)) {
        continue;
      }

      List<String> iids;
      try {
        iids = KeyValueStoreUtils.getCollectorIdList(customerId, keyValStore);
      } catch (Exception e) {
        logger.error("Failed to get collectorId list, customerid {}", customerId, e);
        continue;
      }

      for (String iid : iids) {
        try {
          calculateDiskPredictionData(customerId, iid, startTs, endTs, ObjectType.PROXY_NODE);
        } catch (Exception e) {
          logger.error("Failed to perform disk space prediction for collector node with iid {}, customerid {}", iid, customerId, e);
        }
      }
    }
  }

  @VisibleForTesting
  InfraNode getNodeData(Integer customerId, String iid, ObjectType nodeType, long endTs) throws Exception {
    // Collector nodes are resolved through a per-customer model key; a missing key yields null,
    // which the caller logs and skips.
    if (nodeType == ObjectType.PROXY_NODE) {
      ModelKey nodeMk = ModelUtils.getModelKeyForNode(customerId, nodeIdService, configStore, iid, nodeType);
      if (nodeMk == null) {
        logger.error("Node model keys are null for {}", nodeType.name());
        return null;
      }

      return ModelUtils.getInfraNode(session, nodeMk);
    }

    // Any other node type is looked up as a platform node.
    return ModelUtils.getInfraNodeData(nodeIdService, configStore, iid, session, ObjectType.PLATFORM_NODE);
  }

  private void calculateDiskPredictionData(Integer customerId, String iid, long startTs, long endTs, ObjectType nodeType) throws Exception {
    InfraNode infraNode = getNodeData(customerId, iid, nodeType, endTs);
    if (infraNode == null) {
      logger.error("Failed to get InfraNode for {} {}", nodeType.name(), iid);
      return;
    }
    logger.info("{} InfraNode details {}", nodeType.name(), infraNode);

    NodeDataSizePrediction.Builder builder;
    if (nodeType == ObjectType.PROXY_NODE) {
      builder = getDiskPredictionDataForCollector(infraNode, startTs, endTs);
    } else {
      builder = getDiskPredictionDataForPlatform(infraNode, startTs, endTs);
    }

    // Null when there were no metric points, the model could not be built, or no retention case
    // matched; nothing is stored then.
    if (builder == null) {
      return;
    }

    NodeDataSizePrediction diskPredictionData = builder.build();
    logger.info("DiskPredictionData = {}", TextFormat.printToString(diskPredictionData));
    // The .get() waits for the write, so a failed write surfaces in the caller's per-node catch.
    configStore.getKeyValStore().set(0, CommonUtils.getDiskSpacePredictionKey(iid), Base64.getEncoder().encodeToString(diskPredictionData.toByteArray()), Long.MAX_VALUE).get();
  }

  private NodeDataSizePrediction.Builder getDiskPredictionDataForPlatform(InfraNode infraNode, long startTs, long endTs) throws Exception {
    ModelKey mk = infraNode.getModelKey();
    long nodeRegTs = infraNode.getRegisteredTimestamp();
    // Example: registered on day 0 with a largest retention of 30 days gives a retentionTs of day
    // 30, after which old data starts being deleted.
    long retentionTs = nodeRegTs + getMaxRetentionDaysInMillis();

    logger.info("PLATFORM_NODE Registered {} Max Retention {}", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(nodeRegTs), new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(retentionTs));

    long defaultDaysToPredictTs = TimeUnit.DAYS.toMillis(DEFAULT_DAYS_TO_PREDICT);
    long daysToCalculateGBToAdd = TimeUnit.DAYS.toMillis(DAYS_TO_CALCULATE_GB_TO_ADD);

    // Retention is already deleting data, so usage is expected to level off; predict the default
    // 10 days and size the disk at 60 days ahead with no grace.
    if (retentionTs <= endTs) {
      logger.trace("Retention has kicked in");
      DiskSpacePredictorModel predictorModel = getPredictorModel(infraNode.getIid(), ObjectType.PLATFORM_NODE, infraNode, startTs, endTs, DEFAULT_DAYS_TO_PREDICT, 0);

      if (predictorModel == null) {
        logger.error("DiskSpacePredictorModel is null for Infra node {}", infraNode.getIid());
        return null;
      }

      NodeDataSizePrediction.Builder diskToBeFull = predictorModel.isDiskToBeFull();
      if (!diskToBeFull.getIsDiskGoingToBeFull())
        return diskToBeFull;

      return diskToBeFull.setDiskNeededInGB(predictorModel.diskToAdd(endTs+daysToCalculateGBToAdd, 0));
    } else if (retentionTs > endTs + defaultDaysToPredictTs && retentionTs < endTs + daysToCalculateGBToAdd) {
      logger.trace("Retention will kick in after defaultDaysToPredictTs but before daysToCalculateGBToAdd");
      DiskSpacePredictorModel predictorModel = getPredictorModel(infraNode.getIid(), ObjectType.PLATFORM_NODE, infraNode, startTs, endTs, DEFAULT_DAYS_TO_PREDICT, 0);

      if (predictorModel == null) {
        logger.error("DiskSpacePredictorModel is null for Infra node {}", infraNode.getIid());
        return null;
      }

      NodeDataSizePrediction.Builder diskToBeFull = predictorModel.isDiskToBeFull();
      if (!diskToBeFull.getIsDiskGoingToBeFull()){
        return diskToBeFull;
      }
      return diskToBeFull.setDiskNeededInGB(predictorModel.diskToAdd(retentionTs, GRACE_GB_TO_ADD));

    } else if (retentionTs < endTs + defaultDaysToPredictTs) {
      logger.trace("Retention will kick in before defaultDaysToPredictTs");
      long numberOfDaysToPredict = TimeUnit.MILLISECONDS.toDays(
          (endTs + defaultDaysToPredictTs) - retentionTs) + 1 /* adding one day more so that disk to be full is predicted
          a bit ahead of time */;
      DiskSpacePredictorModel predictorModel = getPredictorModel(infraNode.getIid(), ObjectType.PLATFORM_NODE, infraNode, startTs, endTs, numberOfDaysToPredict, GRACE_GB_TO_ADD);

      if (predictorModel == null) {
        logger.error("DiskSpacePredictorModel is null for Infra node {}", infraNode.getIid());
        return null;
      }

      NodeDataSizePrediction.Builder diskToBeFull = predictorModel.isDiskToBeFull();
      if (!diskToBeFull.getIsDiskGoingToBeFull()){
        return diskToBeFull;
      }
      return diskToBeFull.setDiskNeededInGB(predictorModel.diskToAdd(retentionTs, GRACE_GB_TO_ADD));

    } else if (retentionTs >= endTs + daysToCalculateGBToAdd) {
      logger.trace("Retention will kick in after daysToCalculateGBToAdd");
      DiskSpacePredictorModel predictorModel = getPredictorModel(infraNode.getIid(), ObjectType.PLATFORM_NODE, infraNode, startTs, endTs, DEFAULT_DAYS_TO_PREDICT, 0);

      if (predictorModel == null) {
        logger.error("DiskSpacePredictorModel is null for Infra node {}", infraNode.getIid());
        return null;
      }

      NodeDataSizePrediction.Builder diskToBeFull = predictorModel.isDiskToBeFull();
      if (!diskToBeFull.getIsDiskGoingToBeFull()){
        return diskToBeFull;
      }
      return diskToBeFull.setDiskNeededInGB(predictorModel.diskToAdd(endTs+daysToCalculateGBToAdd, 0));
    }
    // Reached only when retentionTs equals exactly endTs plus 10 days, since no branch above
    // includes that point.
    return null;
  }

  private DiskSpacePredictorModel getPredictorModel(String iid, ObjectType nodeType, InfraNode infraNode,
      long startTs, long endTs, long numDaysToPredict, int graceGBToAdd) throws Exception {
    Iterable<MetricStore.MetricPoint> metricPoints = getMetricPoints(infraNode.getModelKey(), startTs, endTs);

    // Null comes back from getMetricPoints when the node has no custom metric key.
    if (NullOrEmpty.isTrue(metricPoints)) {
      logger.info("Metric Point is Empty for node with id {} and type {}", iid, nodeType.name());
      return null;
    }
    List<Pair<Long, Double>> filteredMetricPoints = filterMetricPoints(metricPoints);
    logger.info("{} - Used Disk Metric Points {}", nodeType.name(), filteredMetricPoints);
    return new DiskSpacePredictorModel(filteredMetricPoints, startTs, endTs, infraNode, nodeType, numDaysToPredict, graceGBToAdd);
  }

  private NodeDataSizePrediction.Builder getDiskPredictionDataForCollector(InfraNode infraNode, long startTs, long endTs) throws Exception {
    // Collector nodes ignore retention: always a 10-day horizon, no grace, sized at 60 days ahead.
    DiskSpacePredictorModel diskModel = getPredictorModel(infraNode.getIid(), ObjectType.PROXY_NODE, infraNode, startTs, endTs, DEFAULT_DAYS_TO_PREDICT, 0);

    if (diskModel == null) {
      logger.error("DiskSpacePredictorModel is null for Infra Node {}.", infraNode.getIid());
      return null;
    }

    NodeDataSizePrediction.Builder diskPredictionData = diskModel.isDiskToBeFull();
    if (!diskPredictionData.getIsDiskGoingToBeFull())
      return diskPredictionData;

    // diskToAdd is only reached when the disk is going to be full, which implies a fitted model
    // exists.
    return diskPredictionData.setDiskNeededInGB(diskModel.diskToAdd(endTs + TimeUnit.DAYS.toMillis(DAYS_TO_CALCULATE_GB_TO_ADD), 0));
  }

  private long getMaxRetentionDaysInMillis() {
    // Stays -1 if every customer is a system customer, which moves retentionTs one day before
    // registration.
    long maxRetentionDays = -1;
    for (int custId : customerIds) {
      if (isSuperTenant(custId)) {
        continue;
      }
      int graceRetentionDays = retentionManager.getGraceRetentionDays(custId);
      RetentionData data = RetentionManager.getRetentionData(custId, RETENTION_DATA_TYPE.CONFIGURATION, policyManager);
      // Keeps the largest configuration retention plus grace days across non-system customers.
      if (maxRetentionDays < data.retentionDays+graceRetentionDays) {
        maxRetentionDays = data.retentionDays+graceRetentionDays;
      }
    }
    logger.info("Max Retention Days {} {} millis", maxRetentionDays, TimeUnit.DAYS.toMillis(maxRetentionDays));
    return TimeUnit.DAYS.toMillis(maxRetentionDays);
  }

  @VisibleForTesting
  Iterable<MetricStore.MetricPoint> getMetricPoints(ModelKey modelKeyForNode, long startTs, long endTs) throws Exception {
    // Only the first custom metric model key found for the node is queried.
    List<ModelKey> customMetricModelKeys = ProgramUtils.getCustomMetricModelKeys(startTs, endTs, modelKeyForNode, dataModel,
        searchUtils, null).get();

    if (NullOrEmpty.isTrue(customMetricModelKeys)) {
      return null;
    }

    ModelKey modelKey = customMetricModelKeys.get(0);
    ConfigKey configKey = new ConfigKey(modelKey.getCustomerId(), modelKey.getObjectType(), modelKey.getObjectId());

    // The cast applies to the millisecond span before division; example: 5 days is 432,000,000 /
    // (5 * 3 * 1000) = 28,800, a third of 86,400, which is then mapped to the nearest supported
    // resolution.
    int res = (int) (endTs - startTs)/ (historyDays * DESIRED_POINT_PER_DAY * 1000);
    TreeSet<Integer> supportedResolutions = metricsHelper.getSupportedResolutions(modelKey.getObjectType(),
        Collections.singletonList(USED_DISK_METRIC), startTs);
    return metricStore.getMetricTimeSeries(configKey,
            USED_DISK_METRIC, MetricCommonUtils.getMetricQueryResolution(res, supportedResolutions),
            new TimeSeriesFilter(startTs, endTs)).get();
  }

  /**
   * Filters out metric points that have been "padded" by VRNI.
   */
  private List<Pair<Long, Double>> filterMetricPoints(Iterable<MetricStore.MetricPoint> metricPoints) {
    List<Pair<Long, Double>> points = new ArrayList<>();
    for (MetricStore.MetricPoint metricPoint : metricPoints) {
      // we are pulling the used disk metric pad vRNI with -1, filter them out.
      if (metricPoint.value == -1) {
        continue;
      }
      // Timestamp and used disk in GB, the form the predictor model expects.
      points.add(ImmutablePair.of(metricPoint.timeInstant, ByteUtils.toGB(metricPoint.value)));
    }

    return points;
  }
}
