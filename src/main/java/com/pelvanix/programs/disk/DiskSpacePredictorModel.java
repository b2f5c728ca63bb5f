/*
 * Fits a straight line (degree 1 polynomial) of used disk GB against time, where each timestamp is
 * standardized by the mean and standard deviation of the sample timestamps. The fitted line
 * answers two questions: whether usage reaches 90% of the data disk within numDaysToPredict days
 * of endTs, and how many GB will be used at a given time. No model is built when the node
 * registered after the window start; a fit that fails to converge also leaves it null, and in both
 * cases isDiskToBeFull reports not full. The timestamp statistics must be computed before fitting,
 * because normalizeX reads them.
 */
package com.pelvanix.programs.disk;

import com.google.common.base.MoreObjects;
import com.pelvanix.common.NodeDataSizePrediction;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.node.InfraNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DiskSpacePredictorModel {

  private static final Logger logger = LoggerFactory.getLogger(DiskSpacePredictorModel.class);

  private static final int POLYNOMIAL_DEGREE = 1;

  private final List<Pair<Long, Double>> dataPoints;
  private final long startTs;
  private final long endTs;
  private final InfraNode nodeData;
  private final ObjectType nodeType;
  private final boolean isEnoughDataForPrediction;
  private final PolynomialFunction predictionModel;
  private final long numDaysToPredict;
  private final int graceGBToAdd;
  private final SummaryStatistics dataPointStats;

  DiskSpacePredictorModel(List<Pair<Long, Double>> dataPoints, long startTs, long endTs, InfraNode nodeData, ObjectType nodeType, long numDaysToPredict, int graceGBToAdd) {
    this.dataPoints = dataPoints;
    this.startTs = startTs;
    this.endTs = endTs;
    this.nodeData = nodeData;
    this.nodeType = nodeType;
    this.numDaysToPredict = numDaysToPredict;
    this.graceGBToAdd = graceGBToAdd;
    // A node registered after the window start has incomplete history, so no prediction is made.
    this.isEnoughDataForPrediction = nodeData.getRegisteredTimestamp() <= startTs;

    // if there is not enough data for prediction let's bail early, predictionModel will be null.
    if (!isEnoughDataForPrediction) {
      this.predictionModel = null;
      this.dataPointStats = null;
      logger.info("Not enough data to make disk usage prediction");
    } else {
      this.dataPointStats = new SummaryStatistics();
      // Must run before getPredictionModel, since normalizeX divides by these statistics.
      calculateDataPointStats();
      this.predictionModel = getPredictionModel(this.dataPoints);
    }

    logger.debug("DiskSpacePredictorModel {}", this);
  }

  private void calculateDataPointStats() {
    for (Pair<Long, Double> point : dataPoints) {
      // Only timestamps are collected; the statistics standardize the x axis.
      this.dataPointStats.addValue(point.getLeft());
    }
  }

  private double getDailyDiskConsumptionRate() {
    /* Collect  disk usage data for a day only once */
    Map<String, Double> diskUsageInADay = new LinkedHashMap<>();

    for (Pair<Long, Double> metricPoint : this.dataPoints) {
      // Keeps the first point of each calendar day, in the default time zone; LinkedHashMap keeps
      // the days in list order.
      String format = new SimpleDateFormat("dd-MM-yyyy").format(metricPoint.getLeft());

      if (diskUsageInADay.containsKey(format))
        continue;

      diskUsageInADay.put(format, metricPoint.getRight());
    }

    List<Double> values = new ArrayList<>(diskUsageInADay.values());

    // With one day there is no day-to-day change to average, so -1 is reported.
    if (values.size() == 1) {
      return -1;
    }

    double avgDiskUsageSum = 0.0;
    // Example: daily values 100, 104, 110 GB give (4 + 6) / 2 = 5 GB per day; the sum always
    // equals last minus first.
    for (int i = 1; i < values.size(); i++) {
      avgDiskUsageSum = avgDiskUsageSum + (values.get(i) - values.get(i-1));
    }

    return (avgDiskUsageSum/(values.size()-1));
  }

  // check if disk will be full based on above metric data.
  NodeDataSizePrediction.Builder isDiskToBeFull() {
    // when there is not enough data to build model we consider disk might not get full.
    if (!isEnoughDataForPrediction || predictionModel == null) {
      return NodeDataSizePrediction.newBuilder()
          .setIid(nodeData.getIid())
          .setIsDiskGoingToBeFull(false)
          .setDailyDiskConsumptionRate(-1)
          .setNodeType(nodeType.name());
    }

    // Integer division rounds down, e.g. 2047 MB gives 1 GB.
    long totalDataDiskInGB = nodeData.getTotalDataDiskInMB()/1024;
    logger.info("Total Data Disk {}", totalDataDiskInGB);
    boolean isDiskGoingToBeFull = false;
    int days = 1;
    double predictedUsedDiskInGB = 0, criticalDiskUsage = totalDataDiskInGB * 0.9;

    // If no day crosses the 90% line, days ends at numDaysToPredict + 1 (11 for 10) and
    // predictedUsedDiskInGB holds the last day's value.
    for (; days <= numDaysToPredict ; days++) {
      long ts = endTs + TimeUnit.DAYS.toMillis(days);
      predictedUsedDiskInGB = predictionModel.value(normalizeX(ts));
      logger.info("{} timestamp {} Predicted {} GB", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(ts), ts, predictedUsedDiskInGB);
      if (predictedUsedDiskInGB >= criticalDiskUsage) {
        isDiskGoingToBeFull = true;
        break;
      }
    }

    //if not yet going to full, check if adding grace GB might make it going to full
    if (!isDiskGoingToBeFull && this.graceGBToAdd > 0) {
      // Uses the last predicted day's value; example: 88 GB predicted on a 100 GB disk plus 10
      // grace GB reaches 90 and counts as full.
      isDiskGoingToBeFull = (predictedUsedDiskInGB + graceGBToAdd >= criticalDiskUsage);
    }

    return NodeDataSizePrediction.newBuilder()
        .setIid(nodeData.getIid())
        .setIsDiskGoingToBeFull(isDiskGoingToBeFull)
        .setNodeType(nodeType.name())
        .setDaysremaining(days)
        .setDailyDiskConsumptionRate(getDailyDiskConsumptionRate());
  }

  // once a model is build we can use this method to query the model at a future time to find out how much disk space we need.
  int diskToAdd(long timestamp, int graceGB) {
    if (predictionModel == null) {
      throw new RuntimeException("Disk Predictor Model is not intialized");
    }
    // Example: 47.6 GB predicted rounds to 48, plus 10 grace GB gives 58.
    double value = predictionModel.value(normalizeX(timestamp));
    logger.info("Prediction at {} {} {} GB. Total Data Disk {} GB", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(timestamp), timestamp, value, nodeData.getTotalDataDiskInMB()/1024);
    return (int)Math.round(value) + graceGB;
  }

  // normalize/standardize our time against the data point mean and standard deviation.
  private double normalizeX(Long x) {
    // Example: a timestamp one standard deviation after the mean maps to 1.0; the fit and later
    // queries use this same scale.
    return (x - this.dataPointStats.getMean())/this.dataPointStats.getStandardDeviation();
  }

  private PolynomialFunction getPredictionModel(List<Pair<Long, Double>> dataPoints) {
    if(!isEnoughDataForPrediction) {
      return null;
    }

    try {
      // Least-squares fit; a ConvergenceException leaves the model null, which isDiskToBeFull then
      // treats as not enough data.
      PolynomialCurveFitter fitter = PolynomialCurveFitter.create(POLYNOMIAL_DEGREE);
      WeightedObservedPoints obs = new WeightedObservedPoints();
      List<Pair<Double, Double>> temp = new ArrayList<>();

      for (Pair<Long, Double> point : dataPoints) {
        double v = normalizeX(point.getLeft());
        temp.add(ImmutablePair.of(v, point.getRight()));
        obs.add(v, point.getRight());
      }

      logger.info("Normalized Metric Points {}", temp);
      return new PolynomialFunction(fitter.fit(obs.toList()));
    } catch (ConvergenceException e) {
      logger.warn("Failed to converge", e);
    }

    return null;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("startTs", startTs)
      .add("endTs", endTs)
      .add("nodeIID", nodeData.getIid())
      .add("numDaysToPredict", numDaysToPredict)
      .add("graceGBToAdd", graceGBToAdd)
      .add("isEnoughDataForPrediction", isEnoughDataForPrediction)
      .add("predictionModel", predictionModel)
      .toString();
  }
}
