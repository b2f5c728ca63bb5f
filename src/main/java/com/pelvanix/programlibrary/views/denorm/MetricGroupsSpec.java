/*
 * Indexes metric names by object type and metric group type from an AllMetricGroups message,
 * usually parsed from protobuf text by createSpec. A missing pair yields a new empty list, while a
 * present pair yields the stored list itself rather than a copy.
 */
package com.pelvanix.programlibrary.views.denorm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.views.denorm.AllMetricGroups;
import com.pelvanix.views.denorm.MetricGroup;
import com.pelvanix.views.denorm.MetricGroupType;

import java.util.List;
import java.util.Map;

public class MetricGroupsSpec {
    private final Map<ObjectType, Map<MetricGroupType, List<String>>> metricGroupsMap = Maps.newHashMap();

    /**
     * Entries with the same object type and group type are concatenated in entry order, and
     * duplicate names are kept.
     */
    public MetricGroupsSpec(AllMetricGroups allMetricGroups) {
        for (MetricGroup metricGroup : allMetricGroups.getEntryList()) {
            Map<MetricGroupType, List<String>> objectTypeMap = metricGroupsMap.get(metricGroup.getObjectType());
            if (objectTypeMap == null) {
                objectTypeMap = Maps.newHashMap();
                metricGroupsMap.put(metricGroup.getObjectType(), objectTypeMap);
            }
            List<String> metrics = objectTypeMap.get(metricGroup.getGroupType());
            if (metrics == null) {
                metrics = Lists.newArrayList();
                objectTypeMap.put(metricGroup.getGroupType(), metrics);
            }
            metrics.addAll(metricGroup.getMetricList());
        }
    }


    /**
     * Parses protobuf text format; malformed text makes TextFormat.merge throw a ParseException.
     */
    public static MetricGroupsSpec createSpec(String data) throws Exception {
        AllMetricGroups.Builder builder = AllMetricGroups.newBuilder();
        TextFormat.merge(data, builder);
        return new MetricGroupsSpec(builder.build());
    }


    /**
     * Returns a fresh empty list when either level of the map has no entry.
     */
    public List<String> getMetricsForType(ObjectType objectType, MetricGroupType groupType) {
        Map<MetricGroupType, List<String>> objectTypeMap = metricGroupsMap.get(objectType);
        if (objectTypeMap == null) {
            return Lists.newArrayList();
        }
        List<String> metrics = objectTypeMap.get(groupType);
        return metrics != null ? metrics : Lists.<String>newArrayList();
    }


}
