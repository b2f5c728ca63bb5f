package com.pelvanix.metricseval;

import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.MetricRegistry;
import com.pelvanix.model.protobufs.MetricComputation;
import com.pelvanix.model.protobufs.MetricInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.metrics.MetricStore.MetricPoint;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.hadoop.hbase.util.Triple;

/**
 * Collects the metric points of entities and adds the derived metrics the model computes from
 * them. A derived metric is one whose metric info has a computation: for each spec that applies to
 * the entity's object type (no types, or OBJECT, means every type), its value at a time is the sum
 * of the spec's metrics at that time, times the info's multiplier when it has one. It is derived
 * only at the times where every one of those metrics has a point of the same resolution.
 */
public class SingleEntityMetricComputer {

    private final ConfigStore configStore;
    private final DataModel dataModel;
    private final List<Triple<ConfigKey, String, MetricPoint>> points = new ArrayList<>();

    public SingleEntityMetricComputer(ConfigStore configStore, DataModel dataModel) {
        this.configStore = configStore;
        this.dataModel = dataModel;
    }

    public void addMetric(ConfigKey key, String metricName, MetricPoint point) {
        points.add(new Triple<>(key, metricName, point));
    }

    /**
     * @return the points added since the last call followed by the derived points computed from
     *         them; the computer then starts empty
     */
    public List<Triple<ConfigKey, String, MetricPoint>> getAllMetricPointsAndReset() {
        List<Triple<ConfigKey, String, MetricPoint>> result = new ArrayList<>(points);
        // entity -> metric -> "time/resolution" -> point
        Map<ConfigKey, Map<String, Map<String, MetricPoint>>> byEntity = new LinkedHashMap<>();
        for (Triple<ConfigKey, String, MetricPoint> p : points) {
            byEntity.computeIfAbsent(p.getFirst(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(p.getSecond(), k -> new LinkedHashMap<>())
                    .put(p.getThird().timeInstant + "/" + p.getThird().resolutionSecs, p.getThird());
        }
        for (Map.Entry<String, MetricInfo> info : MetricRegistry.ALL.entrySet()) {
            if (!info.getValue().hasComputation()) {
                continue;
            }
            double multiplier = info.getValue().hasMultiplier() ? info.getValue().getMultiplier() : 1.0;
            for (Map.Entry<ConfigKey, Map<String, Map<String, MetricPoint>>> entity : byEntity.entrySet()) {
                for (MetricComputation.Spec spec : info.getValue().getComputation().getSpecList()) {
                    if (appliesTo(spec, entity.getKey().objectType)) {
                        derive(entity.getKey(), info.getKey(), spec, multiplier, entity.getValue(), result);
                    }
                }
            }
        }
        points.clear();
        return result;
    }

    private static boolean appliesTo(MetricComputation.Spec spec, int objectType) {
        if (spec.getObjectTypeCount() == 0) {
            return true;
        }
        for (ObjectType type : spec.getObjectTypeList()) {
            if (type == ObjectType.OBJECT || type.getNumber() == objectType) {
                return true;
            }
        }
        return false;
    }

    private static void derive(ConfigKey key, String derivedName, MetricComputation.Spec spec, double multiplier,
                               Map<String, Map<String, MetricPoint>> metrics,
                               List<Triple<ConfigKey, String, MetricPoint>> result) {
        List<String> inputs = new ArrayList<>();
        for (MetricComputation.ValueSelector selector : spec.getValueList()) {
            if (selector.getValueType() == MetricComputation.ValueType.METRIC && selector.hasMetricName()) {
                inputs.add(selector.getMetricName());
            }
        }
        if (inputs.isEmpty() || !metrics.containsKey(inputs.get(0))) {
            return;
        }
        for (Map.Entry<String, MetricPoint> first : metrics.get(inputs.get(0)).entrySet()) {
            double sum = 0;
            boolean complete = true;
            for (String input : inputs) {
                MetricPoint point = metrics.containsKey(input) ? metrics.get(input).get(first.getKey()) : null;
                if (point == null) {
                    complete = false;
                    break;
                }
                sum += point.value;
            }
            if (complete) {
                result.add(new Triple<>(key, derivedName, new MetricPoint(first.getValue().timeInstant,
                        sum * multiplier, first.getValue().resolutionSecs)));
            }
        }
    }
}
