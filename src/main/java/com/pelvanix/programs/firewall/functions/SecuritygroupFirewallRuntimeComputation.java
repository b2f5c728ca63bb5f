/*
 * Builds, for one firewall configuration, a map from each group-like rule element to the firewall
 * rules that use it as a source and as a destination. Each rule set is scanned twice, first for
 * sources and then for destinations. Each pass loads every rule from the session and groups rule
 * references by element key, then merges them into the shared result. The work runs
 * asynchronously. A failure is logged and the map built so far is still returned.
 */
package com.pelvanix.programs.firewall.functions;

import akka.dispatch.Futures;

import com.google.common.base.Stopwatch;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GOFirewallAssociationInfo;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.RuleSet;
import com.pelvanix.storage.session.ISession;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class SecuritygroupFirewallRuntimeComputation {

    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final ISession source;
    private final FirewallConfigData fwConfig;
    private final ExecutionContext ec;

    public SecuritygroupFirewallRuntimeComputation(ISession source, FirewallConfigData fwConfig,
            ExecutionContext executionContext) {
        this.source = source;
        this.fwConfig = fwConfig;
        this.ec = executionContext;
    }

    /**
     * Runs computeSync on the given execution context; because computeSync catches its own
     * exceptions, the Future normally completes with a map even when loading fails.
     */
    public Future<Map<ModelKey, GOFirewallAssociationInfo>> compute() {
        return Futures.future(new Callable<Map<ModelKey, GOFirewallAssociationInfo>>() {
            @Override
            public Map<ModelKey, GOFirewallAssociationInfo> call() throws Exception {
                return computeSync();
            }
        }, ec);
    }

    /**
     * On an exception the map is returned partly filled, holding only the rule sets and passes
     * finished before the failure.
     */
    private Map<ModelKey, GOFirewallAssociationInfo> computeSync() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        Map<ModelKey, GOFirewallAssociationInfo> sgIPSetToFwRuleMap = new HashMap<>();
        try {
            for (RuleSet ruleSet : fwConfig.getRuleSets()) {
                // The source pass runs before the destination pass, so both lists of an element's
                // GOFirewallAssociationInfo are filled across the two calls.
                processFwRule(sgIPSetToFwRuleMap, ruleSet, true);
                processFwRule(sgIPSetToFwRuleMap, ruleSet, false);
            }
            logger.info("Time taken for SecuritygroupFirewallRuntimeComputation is {} millis",
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
            stopwatch.stop();
            return sgIPSetToFwRuleMap;
        } catch (Exception ex) {
            logger.error("Failed to associate fw rules with SecurityGroup Runtime", ex);
            return sgIPSetToFwRuleMap;
        }
    }

    /**
     * Each pass fetches every rule of the rule set again. A rule that loads as null is skipped,
     * and elements whose object type is not listed below are ignored.
     */
    private void processFwRule(Map<ModelKey, GOFirewallAssociationInfo> sgRuntimeFwRuleMap,
            RuleSet ruleSet, boolean isSrc) throws Exception {
        Set<Reference> ruleRefSet = ruleSet.getRules();
        // HashMultimap keeps each element/rule pair once, so a rule that names the same element
        // twice adds one reference.
        Multimap<ModelKey, Reference> sgToFWRefMultipMap = HashMultimap.create();
        for (Reference fwRuleRef : ruleRefSet) {
            BaseFirewallRule fwRule = (BaseFirewallRule) source.get(fwRuleRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (fwRule != null) {
                // Copying into a HashSet drops repeated element references before the loop.
                Set<Reference> srcOrDestinationElements = new HashSet<>();
                srcOrDestinationElements.addAll(isSrc ? fwRule.getSources() : fwRule.getDestinations());
                for (Reference ruleElement : srcOrDestinationElements) {
                    // Only rule elements of group-like object types are tracked
                    switch (ruleElement.getModelKey().getObjectType()) {
                        case ObjectType.SECURITY_GROUP_VALUE:
                        case ObjectType.IPSET_VALUE:
                        case 156:
                        case 157:
                        case ObjectType.IP_COLLECTION_VALUE:
                        case 213:
                        case 214:
                        case 299:
                        case 300:
                        case 301:
                        case 302:
                        case 602:
                        case ObjectType.AWS_SECURITY_GROUP_VALUE:
                        case 713:
                        case 714:
                        case 725:
                        case 756:
                        case 760:
                        case ObjectType.NSGROUP_VALUE:
                        case 806:
                        case ObjectType.POLICY_GROUPS_VALUE:
                        case 1704:
                        case ObjectType.AZURE_NETWORK_SECURITY_GROUP_VALUE: {
                            logger.debug(
                                    "Adding fw rule {} to firewall rules runtime of element {} isSource [{}]",
                                    fwRuleRef.getObjectGuid(), ruleElement.getModelKey(), isSrc);
                            sgToFWRefMultipMap.put(ruleElement.getModelKey(),
                                    Reference.createCanonicalRef(fwRule));
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        // The whole pass is merged in one step after all rules of the rule set are read.
        addRuleSetToMap(sgRuntimeFwRuleMap, sgToFWRefMultipMap.asMap(), isSrc);
    }

    /**
     * For example, rule R with sources {SG1, an unlisted type} and destinations {SG2} gives SG1 →
     * src {R} and SG2 → dst {R}. An existing entry is reused via computeIfAbsent, so earlier rule
     * sets add to it rather than replace it.
     */
    private void addRuleSetToMap(Map<ModelKey, GOFirewallAssociationInfo> sgRuntimeFwRuleMap,
            Map<ModelKey, Collection<Reference>> fwRuleRefMap, boolean isSrc) {
        for (Map.Entry<ModelKey, Collection<Reference>> sgModelKeyColEntry : fwRuleRefMap.entrySet()) {
            GOFirewallAssociationInfo fwInfo = sgRuntimeFwRuleMap.computeIfAbsent(
                    sgModelKeyColEntry.getKey(), k -> new GOFirewallAssociationInfo());
            if (isSrc) {
                fwInfo.getSrcRules().addAll(sgModelKeyColEntry.getValue());
            } else {
                fwInfo.getDstRules().addAll(sgModelKeyColEntry.getValue());
            }
        }
    }
}
