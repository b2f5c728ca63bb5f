package com.pelvanix.components.computegrid;

import java.util.List;

/** What a grid task learns of the job it runs in. */
public interface JobContext {

    /** @return the id of the job */
    String getJobId();

    /** @return how many shards the job names for this task (0 for all) */
    int getShardIdCount();

    /** @return the ids of the shards the job names for this task */
    List<Integer> getShardIdList();
}
