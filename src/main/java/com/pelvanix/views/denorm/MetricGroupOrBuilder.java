/*
 * Read-only view shared by a protobuf metric group message and its builder: an optional object
 * type, an optional group type, and an ordered list of metric names.
 */
package com.pelvanix.views.denorm;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;

public interface MetricGroupOrBuilder extends MessageOrBuilder {
    
    boolean hasObjectType();

    ObjectType getObjectType();

    boolean hasGroupType();

    MetricGroupType getGroupType();

    List<String>
            getMetricList();

    int getMetricCount();

    String getMetric(int index);

    /**
     * Returns the same entry as getMetric at this index, as UTF-8 bytes.
     */
    ByteString
            getMetricBytes(int index);


}
