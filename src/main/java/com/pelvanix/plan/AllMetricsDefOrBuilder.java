/*
 * Read-only view of the repeated MetricsCriteria field, shared by AllMetricsDef and its Builder so
 * callers read either one the same way.
 */
package com.pelvanix.plan;

public interface AllMetricsDefOrBuilder extends com.google.protobuf.MessageOrBuilder {
    public java.util.List<MetricsCriteria> getDefinitionList();
    public MetricsCriteria getDefinition(int index);
    public int getDefinitionCount();
    public java.util.List<? extends MetricsCriteriaOrBuilder>
        getDefinitionOrBuilderList();
    public MetricsCriteriaOrBuilder getDefinitionOrBuilder(int index);
}
