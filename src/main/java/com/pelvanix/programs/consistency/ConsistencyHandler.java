package com.pelvanix.programs.consistency;

import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.List;

public interface ConsistencyHandler<T extends ConsistencyReport> {
    String getName();

    ConsistencyType getType();

    /**
     * Keys with consistency issues will be collected in the report
     */
    T check(int customerId, ObjectType objectType, long time) throws Exception;

    /**
     * Expects the report returned by check for the same handler.
     */
    List<SelfDescribingMessageDO> repair(T report) throws Exception;
}
