package com.pelvanix.programs.firewall;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.core.AWSSecurityGroup;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IPSet;
import com.pelvanix.model.core.InventoryData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroup;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.model.vmware.vcenter.core.FirewallConfigData;
import com.pelvanix.model.vmware.vcenter.core.GOFWRelationshipEntity;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.aws.AWSProgramUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.flowstore.model.MinModelKey;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Computes, for every Security Group and IP Set of one manager, which firewall rules use it in
 * sources and destinations, either directly or through its ancestors. Each result is stored as a
 * GOFWRelationshipEntity.
 */
public class SecurityGroupFirewallRuntimeTimedProgram extends BaseSDMProcessor {

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        ModelKey managerMk = ModelKey.create(inputSDM.getHashKey());
        logger.info("Started GO-firewall relationship computation for manager - {}", managerMk);
        Stopwatch stopwatch = Stopwatch.createStarted();

        Context ctx = new Context();
        // Reads and the stores made later go through this one session, taken at the input
        // message's timestamp.
        ctx.session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, inputSDM.getTimestamp(), changeEventQueue);
        ctx.sessionUtils = new SessionUtils(ctx.session);
        ctx.batchOperation = new BatchOperation(executor, logger);
        ctx.managerMk = managerMk;

        // Get Manager object
        BaseManager manager = getManager(ctx.managerMk, ctx);
        if (manager == null) {
            logger.warn("Manager object does not exist for {}", managerMk);
            return Optional.absent();
        }

        // Get all firewall model keys in the manager
        Set<ModelKey> fwMks = this.getFirewallMks(manager, ctx);
        // With no firewalls, nothing below runs and no relationship entities are written for this
        // manager.
        if (fwMks.isEmpty()) {
            logger.info("No firewalls to process in manager {}", managerMk);
            return Optional.absent();
        }

        // Populate GO to direct rules map
        logger.info("[{}] Populating GO to direct rule maps", managerMk);
        // Steps run in a fixed order. The direct rule maps and the ancestor map are only read in
        // storeGOFwRelationshipEntities, so both must be filled before it runs.
        this.populateGODirectRuleMaps(fwMks, ctx);

        // Get all Security Group and IP Set model keys in the manager
        Set<MinModelKey> goMks = this.getGOMks(manager, ctx);

        // Populate GO ancestors
        logger.info("[{}] Populating GO ancestors. GO count = {}", managerMk, goMks.size());
        this.populateGOAncestorMap(goMks, ctx);

        // For each GO, create GOFWRelationship and store
        logger.info("[{}] Storing GO-FW relationship entities", managerMk);
        this.storeGOFwRelationshipEntities(goMks, ctx);

        logger.info("GO-FW relationship computation completed for manager - {}. Took {} millis", managerMk, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // The result is always absent. The output of this program is the entities stored in
        // storeGOFwRelationshipEntities.
        return Optional.absent();
    }

    /**
     * {@link ObjectType} of the input {@link SelfDescribingMessageDO} must be
     * a supported {@code manager}.
     *
     * @param manager the {@link BaseManager} to get
     * firewall objects
     * @param ctx the {@link Context}
     *
     * @return the set of {@link ModelKey}s of firewalls
     */
    private Set<ModelKey> getFirewallMks(BaseManager manager, Context ctx) {
        // An unlisted manager type yields an empty set, which makes execute return early.
        ObjectType managerOT = ObjectType.forNumber(manager.getModelKey().getObjectType());
        switch (managerOT) {
            case NSX_MANAGER:
                // NSX and NSX-T managers hold a single firewall reference. A null reference gives
                // an empty set.
                return this.refToMks(((NSXManager) manager).getFirewall());
            case NSXT_MANAGER:
                return this.refToMks(((NSXTManager) manager).getFirewall());
            case NSX_POLICY_MANAGER:
                return Reference.toModelKeys(((NSXPolicyManager) (Object) manager).getFirewalls());
            case AWS_MANAGER:
                return this.getAwsFirewallMks(manager, ctx);
            case AZURE_SUBSCRIPTION:
                return this.getInventoryMks(manager, ObjectType.AZURE_NETWORK_SECURITY_GROUP_INVENTORY, ctx);
            case PAN_MANAGER:
                return this.getInventoryMks(manager, ObjectType.PAN_FIREWALL_INVENTORY, ctx);
            case CHECKPOINT_MANAGER:
            case CHECKPOINT_MDS_MANAGER:
                return this.getInventoryMks(manager, ObjectType.CHECKPOINT_FIREWALL_INVENTORY, ctx);
            case FORTINET_MANAGER:
                return this.getInventoryMks(manager, ObjectType.FORTINET_POLICY_PACKAGE_INVENTORY, ctx);
            case L3SWITCH_MANAGER:
                return this.getInventoryMks(manager, ObjectType.CISCOASA_FIREWALL_INVENTORY, ctx);
            default:
                logger.error("Unsupported manager object type - {}", managerOT);
                return new HashSet<>();
        }
    }

    /**
     * @param ctx the {@link Context}
     *
     * @return set of {@link MinModelKey}s of GO (Security Group and IP Set) in the given {@code manager}
     */
    private Set<MinModelKey> getGOMks(BaseManager manager, Context ctx) {
        // Keys are turned into MinModelKey so they match the keys that populateGOToRuleMap builds
        // from rule sources and destinations.
        Set<ObjectType> goTypes = new HashSet<>();
        goTypes.addAll(VmwareUtils.getSecurityGroupInventoryTypes(dataModel));
        goTypes.addAll(VmwareUtils.getIPSetInventoryTypes(dataModel));
        return this.getInventoryMks(manager, goTypes, ctx).stream()
                .map(MinModelKey::new)
                .collect(Collectors.toSet());
    }

    /**
     * Read canonical of the {@link ModelKey}d manager.
     *
     * @param managerMk the {@link ModelKey} of the manager entity
     * @param ctx the {@link Context}
     *
     * @return the {@link BaseManager} or {@code null}
     */
    private BaseManager getManager(ModelKey managerMk, Context ctx) {
        // Object type 612 is resolved through the AWS account manager
        if (managerMk.getObjectType() == ObjectType.AWS_ACCOUNT_MANAGER_VALUE) {
            return new AWSProgramUtils(ctx.session).getAWSManagerFromAccountManager(managerMk);
        } else {
            return (BaseManager) Futures.getUnchecked(
                    ctx.session.get(managerMk, BaseCoreEntity.PropertyName._canonical.name()));
        }
    }

    /**
     * Collect the model keys of the firewalls referenced by the AWS Security Groups of {@code awsManager}.
     *
     * @param awsManager the {@link BaseManager}
     *
     * @return the set of {@link ModelKey}s of AWS firewalls
     */
    private Set<ModelKey> getAwsFirewallMks(BaseManager awsManager, Context ctx) {
        // A concurrent set, because the tasks submitted to batchOperation add to it in parallel.
        Set<ModelKey> fwMks = Sets.newConcurrentHashSet();

        for (ModelKey awsSgMk : this.getInventoryMks(awsManager, ObjectType.AWS_SECURITY_GROUP_INVENTORY, ctx)) {
            ctx.batchOperation.submit(() -> {
                AWSSecurityGroup awsSg = (AWSSecurityGroup) Futures.getUnchecked(
                        ctx.session.get(awsSgMk, BaseCoreEntity.PropertyName._canonical.name()));
                // Security Groups with no canonical or no firewall reference contribute nothing.
                if (awsSg != null && awsSg.getFirewall() != null) {
                    fwMks.add(awsSg.getFirewall().getModelKey());
                }
            });
        }
        ctx.batchOperation.complete();

        // fwMks is filled by the submitted tasks, so it is returned only after complete().
        return fwMks;
    }

    /**
     * @param ref the {@link Reference} to convert to its {@link ModelKey} set
     *
     * @return the set {@link ModelKey}s extracted from the {@link Reference}
     */
    private Set<ModelKey> refToMks(Reference ref) {
        // A missing reference gives an empty, mutable set rather than null.
        return (null != ref ? Sets.newHashSet(ref.getModelKey()) : new HashSet<>());
    }

    /**
     * Collect set of {@link ModelKey}s for the ObjectType in the inventory.
     *
     * @param manager the {@link BaseManager}
     * @param invObjectType the {@link ObjectType} to filter
     * @param ctx the {@link Context}
     *
     * @return the set of {@link ModelKey}s of the given type collected from the inventory
     */
    private Set<ModelKey> getInventoryMks(BaseManager manager, ObjectType invObjectType, Context ctx) {
        return getInventoryMks(manager, Sets.newHashSet(invObjectType), ctx);
    }

    /**
     * Collect set of {@link ModelKey}s for the ObjectTypes in the inventory.
     *
     * @param manager the {@link BaseManager}
     * @param invObjectTypes the {@link Set} of {@link ObjectType}s to filter
     * @param ctx the {@link Context}
     *
     * @return the set of {@link ModelKey}s of the given types collected from the inventory
     */
    private Set<ModelKey> getInventoryMks(BaseManager manager, Set<ObjectType> invObjectTypes, Context ctx) {
        // Inventories are filtered by type before their canonical is fetched, so only matching
        // inventories are read. Members of all matching inventories are merged into one set, and
        // duplicates collapse.
        return manager.getInventorySet().stream()
                .filter(invRef -> {
                    ModelKey invMk = invRef.getModelKey();
                    ObjectType ot = ObjectType.forNumber(invMk.getObjectType());
                    return invObjectTypes.contains(ot);
                })
                .flatMap(invRef -> {

                    InventoryData inv = (InventoryData) Futures.getUnchecked(
                            ctx.session.get(invRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()));

                    if (inv != null) {
                        return inv.getInventory().getMemberModelKeyList().stream().map(ModelKey::new);
                    } else {
                        // An inventory with no canonical contributes no members.
                        return new HashSet<ModelKey>().stream();
                    }
                })
                .collect(Collectors.toSet());
    }

    /**
     * Populate two GO to rule maps with direct relationship
     *
     * @param fwMks the {@link Set} of {@link ModelKey}s of the {@link FirewallConfigData}s to process
     * @param ctx the {@link Context}
     */
    private void populateGODirectRuleMaps(Set<ModelKey> fwMks, Context ctx) {
        // Rule references from every firewall are gathered first so that each rule's canonical is
        // read by one task. A firewall whose canonical is missing is skipped with a warning.
        Set<Reference> ruleRefs = new HashSet<>();
        for (ModelKey fwMk : fwMks) {
            FirewallConfigData fwConfig = (FirewallConfigData) Futures.getUnchecked(
                    ctx.session.get(fwMk, BaseCoreEntity.PropertyName._canonical.name()));

            if (fwConfig == null) {
                logger.warn("Firewall canonical does not exist for {}", fwMk);
                continue;
            }

            ruleRefs.addAll(fwConfig.getAllRules());
        }

        logger.info("[{}] Total firewall rule = {}", ctx.managerMk, ruleRefs.size());

        for (Reference ruleRef : ruleRefs) {
            ctx.batchOperation.submit(() -> {
                ModelKey ruleMk = ruleRef.getModelKey();
                BaseFirewallRule fwRule = (BaseFirewallRule) Futures.getUnchecked(
                        ctx.session.get(ruleMk, BaseCoreEntity.PropertyName._canonical.name()));

                if (fwRule == null) {
                    logger.warn("Rule canonical does not exist for {}", ruleMk);
                    return;
                }

                MinModelKey minRuleMk = new MinModelKey(ruleMk);
                // One rule may add entries to both maps, once for each GO in its sources and once
                // for each GO in its destinations.
                this.populateGOToRuleMap(minRuleMk, fwRule.getSources(), ctx.goDirectSrcRulesMap);
                this.populateGOToRuleMap(minRuleMk, fwRule.getDestinations(), ctx.goDirectDstRulesMap);
            });
        }
        // The maps are read in later steps only after complete() has been called here.
        ctx.batchOperation.complete();
    }

    /**
     * Populate GO ancestor map for each GO.
     *
     * @param goMks the {@link Set} of {@link MinModelKey}s of the GOs (Security
     * Group and IP Set) to process
     * @param ctx the {@link Context}
     */
    private void populateGOAncestorMap(Set<MinModelKey> goMks, Context ctx) {
        for (MinModelKey minGOMk : goMks) {
            ModelKey goMk = minGOMk.traditional();

            ctx.batchOperation.submit(() -> {

                boolean isSGType = VmwareUtils.isSecurityGroupType(goMk.getObjectType());
                boolean isIPSetType = VmwareUtils.isIPSetType(goMk.getObjectType());

                // Only Security Group and IP Set types have ancestors. Other types get no entry,
                // so getOrDefault later gives them no indirect rules.
                if (!isSGType && !isIPSetType) {
                    return;
                }

                IEntity goEntity = (IEntity) Futures.getUnchecked(
                        ctx.session.get(goMk, BaseCoreEntity.PropertyName._canonical.name()));

                if (goEntity == null) {
                    logger.warn("GO canonical does not exist for {}", goMk);
                    return;
                }

                // The cast follows the type check above. An IPSet is never cast to SecurityGroup.
                Set<Reference> ancestorRefs = isSGType ? ((SecurityGroup) goEntity).getAllAncestors() : ((IPSet) goEntity).getAllAncestors();
                Set<MinModelKey> ancestorMks = ancestorRefs.stream()
                        .map(ref -> new MinModelKey(ref.getModelKey()))
                        .collect(Collectors.toSet());
                ctx.goAncestorMap.put(minGOMk, ancestorMks);
            });
        }
        ctx.batchOperation.complete();
    }

    /**
     * Store {@link GOFWRelationshipEntity} for each GO.
     *
     * @param goMks the {@link Set} of {@link MinModelKey}s of the GOs (Security Group and IP Set) to process
     * @param ctx the {@link Context}
     */
    private void storeGOFwRelationshipEntities(Set<MinModelKey> goMks, Context ctx) {
        for (MinModelKey minGOMk : goMks) {
            ctx.batchOperation.submit(() -> {
                // The CID of GO
                int cid = minGOMk.cid;
                // GO ModelKey
                ModelKey goMk = minGOMk.traditional();
                // GOFWRelationshipEntities, with the canonical of GO's CID
                GOFWRelationshipEntity goFwRelationshipEntity = (GOFWRelationshipEntity) ctx.sessionUtils.getOrCreateObject(cid,
                        GuidUtils.getGOFWGuid(goMk), ObjectType.GO_FW_RELATIONSHIP_ENTITY, BaseCoreEntity.PropertyName._canonical.name());
                goFwRelationshipEntity.setGoRef(new Reference(goMk));

                // Populate Direct and indirect src and dst rules
                goFwRelationshipEntity.setDirectSrcRules(this.getGORules(minGOMk, ctx, true, true));
                goFwRelationshipEntity.setDirectDstRules(this.getGORules(minGOMk, ctx, false, true));
                goFwRelationshipEntity.setIndirectSrcRules(this.getGORules(minGOMk, ctx, true, false));
                goFwRelationshipEntity.setIndirectDstRules(this.getGORules(minGOMk, ctx, false, false));

                // The entity is stored under the same cid it was read from.
                ctx.session.store(cid, BaseCoreEntity.PropertyName._canonical.name(),
                        goFwRelationshipEntity, DebugContext.create(this.getClass().getCanonicalName()));
            });
        }
        ctx.batchOperation.complete();
    }

    /**
     * Get direct or indirect (through ancestors) rules related to the {@code goMk},
     * either in the source (if {@code isSrc} is {@code true}), or in the destination otherwise.
     *
     * @param goMk the {@link MinModelKey} of the GO
     * @param ctx the {@link Context}
     * @param isSrc whether the GO is in source or destination
     * @param isDirect whether the GO is a direct member or not
     *
     * @return the {@link Set} of {@link BaseFirewallRule} {@link Reference}
     * objects related to this GO
     */
    private Set<Reference> getGORules(MinModelKey goMk, Context ctx, boolean isSrc, boolean isDirect) {
        Set<MinModelKey> ruleMks;
        if (isDirect) {
            ruleMks = this.getGODirectRules(goMk, ctx, isSrc);
        } else {
            // Indirect rules are the union of the direct rules of every ancestor. They do not
            // include the GO's own direct rules. For example, if GO A has ancestors {B, C}, B is a
            // source in r1 and r2, and C is a source in r2 and r3, then A's indirect source rules
            // are {r1, r2, r3}. A GO missing from goAncestorMap gets an empty set.
            ruleMks = ctx.goAncestorMap.getOrDefault(goMk, new HashSet<>()).stream()
                    .flatMap(ancestorMk -> this.getGODirectRules(ancestorMk, ctx, isSrc).stream())
                    .collect(Collectors.toSet());
        }

        return ruleMks.stream()
                .map(mk -> new Reference(mk.traditional()))
                .collect(Collectors.toSet());
    }

    /**
     * Get direct rules related to the {@code goMk}, either in the source (if
     * {@code isSrc} is {@code true}), or in the destination otherwise.
     *
     * @param goMk the {@link MinModelKey} of the GO
     * @param ctx the {@link Context}
     * @param isSrc whether the GO is in source or destination
     *
     * @return the {@link Set} of {@link MinModelKey}s of the direct
     * {@link BaseFirewallRule}s related to this GO
     */
    private Set<MinModelKey> getGODirectRules(MinModelKey goMk, Context ctx, boolean isSrc) {
        // The set returned is the one held in the map, not a copy. Callers here only stream it. A
        // GO with no entry gets a fresh empty set.
        return (isSrc ? ctx.goDirectSrcRulesMap : ctx.goDirectDstRulesMap)
                .getOrDefault(goMk, new HashSet<>());
    }

    /**
     * Populate {@link MinModelKey} rule model key to GO.
     *
     * @param ruleMk the {@link MinModelKey} of the {@link BaseFirewallRule}
     * @param goMemberRefs the {@link Set} of {@link Reference}s
     * @param goRuleMap the {@link Map} to update
     */
    private void populateGOToRuleMap(MinModelKey ruleMk, Set<Reference> goMemberRefs, Map<MinModelKey, Set<MinModelKey>> goRuleMap) {
        // Rules with null or empty sources or destinations add nothing.
        if (NullOrEmpty.isTrue(goMemberRefs))
            return;

        goMemberRefs.stream().map(ref -> new MinModelKey(ref.getModelKey()))
                .forEach((MinModelKey goMk) -> goRuleMap.compute(goMk, (k, ruleMks) -> {
                    if (ruleMks == null) {
                        ruleMks = new HashSet<>();
                    }
                    ruleMks.add(ruleMk);
                    return ruleMks;
                }));
    }

    /**
     * Context class to hold the runtime data in the process of GO-Firewall
     * relationship computation.
     */
    private static class Context {

        // Session
        ISession session;
        // Session utils wrapped around the session
        SessionUtils sessionUtils;
        //BatchOperation object
        BatchOperation batchOperation;
        // The input SDM manager model
        ModelKey managerMk;
        // GO mk to direct src rule mks map
        Map<MinModelKey, Set<MinModelKey>> goDirectSrcRulesMap = new ConcurrentHashMap<>();
        // GO mk to direct dst rule mks map
        Map<MinModelKey, Set<MinModelKey>> goDirectDstRulesMap = new ConcurrentHashMap<>();
        // GO mk to entire set of GO ancestors
        Map<MinModelKey, Set<MinModelKey>> goAncestorMap = new ConcurrentHashMap<>();
    }
}
