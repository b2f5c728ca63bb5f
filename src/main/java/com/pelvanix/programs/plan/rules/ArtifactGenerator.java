/*
 * Contract for turning a generated rule set into artifacts: implementations add them to
 * managerArtifactsMap and return the resulting rule-generation messages.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.collect.ListMultimap;
import com.pelvanix.common.TimeTracker;

public interface ArtifactGenerator {

    RuleGenMessages generateArtifacts(GeneratedRuleSet generatedRuleSet,
                                      int customerId, long time, int entityBatchSize,
                                      ListMultimap<String, Artifact> managerArtifactsMap,
                                      TimeTracker tracker) throws Exception;
}
