/*
 * Base for mappers that fill an event object of type T from a serialized ByteString payload, with
 * one logger shared by all subclasses.
 */
package com.pelvanix.programs.store.vmware.nsxt.events;

import com.google.protobuf.ByteString;
import com.pelvanix.model.core.events.BaseProblem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseEventMapper<T extends BaseProblem> {
    static final Logger logger = LoggerFactory.getLogger(BaseEventMapper.class);

    public abstract void map(T baseProblem, ByteString payload);
}
