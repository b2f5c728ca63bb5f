/*
 * Implements ArtifactGenerator as a fixed three-step sequence that subclasses fill in. The steps
 * are optional rule preprocessing, artifact production, then a postprocessing pass. The last two
 * share managerArtifactsMap: produceArtifacts writes artifacts into it and reprocessArtifacts then
 * works on the same map. The abstract hooks are package-private, so only subclasses in this
 * package can implement them.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.pelvanix.common.TimeTracker;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.resourcemanager.ResourceManager;

public abstract class AbstractArtifactGenerator implements ArtifactGenerator {

    protected final ResourceManager resourceManager;
    protected final DomainUniqueIdService domainUniqueIdService;

    public AbstractArtifactGenerator(ResourceManager resourceManager,
                                     DomainUniqueIdService domainUniqueIdService) {
        // Only the resource manager is null-checked; the unique-id service is stored as given.
        Preconditions.checkNotNull(resourceManager, "resource manager");
        this.resourceManager = resourceManager;
        this.domainUniqueIdService = domainUniqueIdService;
    }

    @Override
    public RuleGenMessages generateArtifacts(GeneratedRuleSet generatedRuleSet,
                                                                   int customerId, long time, int entityBatchSize,
                                                                   ListMultimap<String, Artifact> managerArtifactsMap,
                                                                   TimeTracker tracker) throws Exception {
        // The preprocessed rule set, not the original, is what produceArtifacts receives.
        RuleGenMessages ruleGenMessages = produceArtifacts(preProcessRules(generatedRuleSet, customerId, time, tracker),
                time, entityBatchSize, managerArtifactsMap, tracker);
        // Runs after production so it sees every artifact produced; its own work is not reflected
        // in the returned messages.
        reprocessArtifacts(managerArtifactsMap, tracker);
        return ruleGenMessages;
    }

    GeneratedRuleSet preProcessRules(GeneratedRuleSet generatedRuleSet, int customerId, long time,
                                     TimeTracker tracker) throws Exception {
        // Sub classes can override this method for prepocessing.
        return generatedRuleSet;
    }

    // returns messages from the artifact generator results.
    abstract RuleGenMessages produceArtifacts(GeneratedRuleSet generatedRuleSet,
                                                                        long time, int entityBatchSize,
                                                                        ListMultimap<String, Artifact> managerArtifactsMap,
                                                                        TimeTracker tracker) throws Exception ;

    // Sub classes implement this method for postprocessing.
    abstract void reprocessArtifacts(ListMultimap<String, Artifact> managerArtifactsMap, TimeTracker tracker);
}
