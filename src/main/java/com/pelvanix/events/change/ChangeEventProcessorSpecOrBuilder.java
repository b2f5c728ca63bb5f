/*
 * Read accessors shared by the ChangeEventProcessorSpec message and its builder, one group per
 * field. hasX reports whether a singular field is set. String fields also expose their raw
 * ByteString form. The repeated processorConfig field is exposed as a list, as an indexed element,
 * as a count and through OrBuilder views.
 */
package com.pelvanix.events.change;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.pelvanix.common.KeyValuesDO;
import com.pelvanix.common.KeyValuesDOOrBuilder;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.List;

public interface ChangeEventProcessorSpecOrBuilder extends MessageOrBuilder {

    boolean hasClassName();

    String getClassName();

    ByteString getClassNameBytes();

    boolean hasObjectType();

    ObjectType getObjectType();

    List<KeyValuesDO> getProcessorConfigList();

    KeyValuesDO getProcessorConfig(int index);

    int getProcessorConfigCount();

    List<? extends KeyValuesDOOrBuilder> getProcessorConfigOrBuilderList();

    KeyValuesDOOrBuilder getProcessorConfigOrBuilder(int index);

    boolean hasPropertyGroup();

    String getPropertyGroup();

    ByteString getPropertyGroupBytes();

    boolean hasPropertyPath();

    String getPropertyPath();

    ByteString getPropertyPathBytes();

    boolean hasChangeEventType();

    ChangeEventType getChangeEventType();

    boolean hasPriority();

    int getPriority();
}
