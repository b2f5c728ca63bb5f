/*
 * Holds the shared context for entity-level artifact generators: resource manager, message sink,
 * time, tracker and the universal-groups flag. It makes them Callables whose call() runs
 * generateArtifacts, so they can be submitted to an executor and return a multimap of artifacts.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.resourcemanager.ResourceManager;

public abstract class AbstractEntityArtifactGenerator implements EntityArtifactGenerator {

    protected final ResourceManager resourceManager;
    protected final RuleGenMessages messages;
    protected final long time;
    protected final TimeTracker tracker;
    public final boolean universalGroups;

    AbstractEntityArtifactGenerator(ResourceManager resourceManager, RuleGenMessages messages, long time,
                                    TimeTracker tracker, boolean universalGroups) {
        // A null resource manager or messages object throws NullPointerException here before any
        // field is set.
        Preconditions.checkNotNull(resourceManager, "resource manager");
        Preconditions.checkNotNull(messages, "messages");
        Preconditions.checkNotNull(time, "time");
        Preconditions.checkNotNull(time, "tracker");
        Preconditions.checkNotNull(universalGroups, "universalGroups");
        this.resourceManager = resourceManager;
        this.messages = messages;
        this.time = time;
        this.tracker = tracker;
        this.universalGroups = universalGroups;
    }

    /**
     * Lets an executor run the generator directly; any exception from generateArtifacts propagates
     * to the future.
     */
    @Override
    public ListMultimap<String, Artifact> call() throws Exception {
        return generateArtifacts();
    }
}
