/*
 * Read accessors for ChangeEventProcessorSpecs, whose repeated processorSpec field is exposed as a
 * list, as an indexed element, as a count and through OrBuilder views.
 */
package com.pelvanix.events.change;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface ChangeEventProcessorSpecsOrBuilder extends MessageOrBuilder {

    List<ChangeEventProcessorSpec> getProcessorSpecList();

    ChangeEventProcessorSpec getProcessorSpec(int index);

    int getProcessorSpecCount();

    List<? extends ChangeEventProcessorSpecOrBuilder> getProcessorSpecOrBuilderList();

    ChangeEventProcessorSpecOrBuilder getProcessorSpecOrBuilder(int index);
}
