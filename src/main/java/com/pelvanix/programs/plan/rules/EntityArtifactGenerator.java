/*
 * A Callable form of artifact generation, so each generator can run on an executor and hand back
 * its artifacts keyed by string.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.collect.ListMultimap;

import java.util.concurrent.Callable;

public interface EntityArtifactGenerator extends Callable<ListMultimap<String, Artifact>> {

    ListMultimap<String, Artifact> generateArtifacts() throws Exception;
}
