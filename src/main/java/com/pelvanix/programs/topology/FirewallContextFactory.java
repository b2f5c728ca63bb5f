/*
 * Builds FirewallContext messages that pair each firewall's rule sets with whichever loaded
 * firewall rules those sets reference, and filters rule sets by applied-to scope and by traffic
 * direction for a VM or network interface. Every entity is read from the session by its _denorm or
 * _canonical property, and denormalized payloads are merged into the matching DO message. All
 * getContextData overloads end in the one taking isVMManagedByNSXT and a rule iterable: it gathers
 * rules, optionally adds realized rules, then calls getBuilder once per firewall and keeps
 * non-empty contexts. The counter and customerId are shared by every context key this instance
 * generates.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.FirewallRuleDirection;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTLogicalPort;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.denorm.DenormEntity;
import com.pelvanix.model.denormalized.FirewallConfigDataDO;
import com.pelvanix.model.denormalized.FirewallContext;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.denormalized.RuleAppliedTo;
import com.pelvanix.model.denormalized.RuleDataDO;
import com.pelvanix.model.denormalized.RuleSetDO;
import com.pelvanix.model.denormalized.RuleSetDetail;
import com.pelvanix.model.denormalized.VirtualMachineDataDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.FirewallDirection;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirewallContextFactory {

    private final IReadSession session;

    /**
     * Incremented once per generated context key, so the first key this instance makes uses 1; the
     * count is kept per instance and is never reset.
     */
    private final AtomicInteger atomicInteger = new AtomicInteger();

    /**
     * Used only to build context model keys in generateFWContextMK.
     */
    private final int customerId;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public FirewallContextFactory(int customerId, IReadSession session) {
        this.session = session;
        this.customerId = customerId;
    }

    /**
     * Loads the rules, then builds contexts with no applied-at, source or destination reference
     * and without the NSX-T realized-rule step.
     */
    public Set<FirewallContext> getContextData(Iterable<ModelKey> fwRuleMks, Set<ModelKey> fwmks)
            throws Exception {
        return getContextData(fwRuleMks, fwmks, null, null, null);
    }

    /**
     * Loads the rules and goes through the overload below, which always passes isVMManagedByNSXT
     * as false.
     */
    public Set<FirewallContext> getContextData(Iterable<ModelKey> fwRuleMks, Set<ModelKey> fwmks,
            ModelKey appliedAt, ModelKey srcEntity, ModelKey destEntity) throws Exception {
        Iterable<RuleDataDO> ruleDataDOs = getRuleDataDOs(fwRuleMks);
        return getContextData(fwmks, appliedAt, srcEntity, destEntity, ruleDataDOs);
    }

    public Set<FirewallContext> getContextData(Set<ModelKey> fwmks, ModelKey appliedAt, ModelKey srcEntity,
            ModelKey destEntity, Iterable<RuleDataDO> ruleDataDOs) throws Exception {
        return getContextData(fwmks, appliedAt, false, srcEntity, destEntity, ruleDataDOs);
    }

    public Set<FirewallContext> getContextData(Iterable<ModelKey> fwRuleMks, Set<ModelKey> fwmks,
            ModelKey appliedAt, ModelKey srcEntity, ModelKey destEntity, boolean isVMManagedByNSXT)
            throws Exception {
        Iterable<RuleDataDO> ruleDataDOs = getRuleDataDOs(fwRuleMks);
        return getContextData(fwmks, appliedAt, isVMManagedByNSXT, srcEntity, destEntity, ruleDataDOs);
    }

    /**
     * Returns one context per firewall key that has denormalized data and at least one matching
     * rule; unknown firewall keys and an empty rule list give fewer contexts, possibly an empty
     * set.
     */
    public Set<FirewallContext> getContextData(Set<ModelKey> fwmks, ModelKey appliedAt,
            boolean isVMManagedByNSXT, ModelKey srcEntity, ModelKey destEntity, Iterable<RuleDataDO> ruleDataDOs)
            throws Exception {
        // get all the rules
        Map<ReferenceDO, RuleDataDO> ruleMap = new HashMap<>();
        Set<RuleDataDO> policyManagerRules = Sets.newHashSet();

        for (RuleDataDO ruleDataDO : ruleDataDOs) {

            // Rules are keyed by a reference made of model key and name; getBuilder later looks
            // them up by model key alone.
            ReferenceDO ref = ReferenceDO.newBuilder().setModelKey(ruleDataDO.getModelKey())
                    .setName(ruleDataDO.getName()).build();
            ruleMap.put(ref, ruleDataDO);

            // Policy-manager rules are set aside only when the VM is NSX-T managed; the rule
            // itself stays in ruleMap either way.
            if (isVMManagedByNSXT && (new ModelKey(ruleDataDO.getModelKey())
                    .getObjectType() == ObjectType.POLICYMANAGER_FIREWALL_RULE.getNumber())) {
                policyManagerRules.add(ruleDataDO);
            }
        }

        // Runs only when at least one policy-manager rule was collected above.
        if (NullOrEmpty.isFalse(policyManagerRules)) {

            Set<ModelKey> realizedNsxtFwRuleMks = Sets.newHashSet();

            for (RuleDataDO ruleDataDO : policyManagerRules) {
                // A rule with zero realized entities contributes nothing here.
                if (ruleDataDO.getRealizedEntitiesCount() == 0) {
                    // this rule is not yet realized, or realization is failed
                    continue;
                }
                // If policy manager rule is realized, let's process realized rules
                Set<ModelKey> ruleMks = ruleDataDO.getRealizedEntitiesList().stream()
                        .map(refDo -> new ModelKey(refDo.getModelKey())).collect(Collectors.toSet());
                realizedNsxtFwRuleMks.addAll(ruleMks);
            }

            if (NullOrEmpty.isFalse(realizedNsxtFwRuleMks)) {

                // Realized rules are loaded and added next to the policy-manager rules, so
                // firewall rule sets that reference the realized rules can match them in
                // getBuilder.
                Iterable<RuleDataDO> realizedNsxtFirewallRules = getRuleDataDOs(realizedNsxtFwRuleMks);
                for (RuleDataDO ruleDo : realizedNsxtFirewallRules) {
                    ReferenceDO ref = ReferenceDO.newBuilder().setModelKey(ruleDo.getModelKey())
                            .setName(ruleDo.getName()).build();
                    ruleMap.put(ref, ruleDo);
                }

                // The logged count is the number of realized keys requested; keys that failed to
                // load are not subtracted.
                logger.info("Added {} realized rules in firewall context for firewall {}",
                        realizedNsxtFwRuleMks.size(), fwmks);

            }
        }

        Set<FirewallContext> ret = new HashSet<>();
        for (ModelKey fwmk : fwmks) {
            FirewallConfigDataDO fw = getFirewallConfigDataDO(fwmk);
            // If no rules were loaded at all, no builder is made for any firewall, so no context
            // keys are consumed.
            if (fw != null && !ruleMap.isEmpty()) {
                FirewallContext.Builder fwContextBuilder = getBuilder(appliedAt, isVMManagedByNSXT,
                        ruleMap, fw, getReferenceDO(srcEntity), getReferenceDO(destEntity));
                // A context whose rule sets picked up no rules is dropped, although its key number
                // has already been taken from the counter.
                if (!isFirewallContextEmpty(fwContextBuilder)) {
                    ret.add(fwContextBuilder.build());
                }
            }
        }
        return ret;
    }

    /**
     * Blocks on the session read; a VM without denormalized data yields an empty set through the
     * VirtualMachineDataDO overload.
     */
    public Set<RuleDataDO> filterOnAppliedTo(Set<ModelKey> fwRuleMkSet, ModelKey vmMK) throws Exception {
        DenormEntity vmDenormEntity = (DenormEntity) session
                .get(vmMK, BaseCoreEntity.PropertyName._denorm.name()).get();
        VirtualMachineDataDO vm = vmDenormEntity == null ? null : VirtualMachineDataDO
                .newBuilder().mergeFrom(vmDenormEntity.getMessage()).build();
        return filterOnAppliedTo(fwRuleMkSet, vm);
    }

    /**
     * Handles three kinds of interface. For a vNIC the owning VM's associations are used and
     * associatedAppliedMks is ignored. For a Kubernetes CIF the interface key, its logical port,
     * its layer-2 network and the caller's keys are matched, so associatedAppliedMks must not be
     * null there. Any other interface gives an empty set.
     */
    public Set<RuleDataDO> filterOnAppliedTo(Set<ModelKey> fwRuleMkSet, NumberedNetworkInterface nic,
            Set<ModelKey> associatedAppliedMks) throws Exception {
        if (ModelUtils.isVnic(nic)) {
            DenormEntity vmDenormEntity = (DenormEntity) session
                    .get(ModelUtils.getVmForInterface(nic), BaseCoreEntity.PropertyName._denorm.name())
                    .get();
            VirtualMachineDataDO vm = vmDenormEntity == null ? null : VirtualMachineDataDO
                    .newBuilder().mergeFrom(vmDenormEntity.getMessage()).build();
            return filterOnAppliedTo(fwRuleMkSet, vm);
        } else if (KubernetesUtils.isCIF(nic.getModelKey())) {
            Set<String> associatedMks = new HashSet<>();
            associatedMks.add(nic.getModelKey().getKey());
            if (nic.getLp() != null) {
                associatedMks.add(nic.getLp().getModelKey().getKey());
            }

            if (nic.getLayer2Network() != null) {
                associatedMks.add(nic.getLayer2Network().getModelKey().getKey());
            }
            associatedAppliedMks.stream().forEach(mk -> associatedMks.add(mk.getKey()));
            return filterOnAppliedToMks(fwRuleMkSet, associatedMks);
        } else {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * Matches rules against every key tied to the VM: its own key, referenced vNICs, port groups,
     * security groups, IP sets, tags, layer-2 networks, NSX-T logical ports and their switches,
     * plus datacenter, cluster and host.
     */
    public Set<RuleDataDO> filterOnAppliedTo(Set<ModelKey> fwRuleMkSet, VirtualMachineDataDO vm)
            throws Exception {
        if (vm == null) {
            return Collections.emptySet();
        }
        Set<String> vmAssociatedMks = new HashSet<>();
        vmAssociatedMks.add(vm.getModelKey());
        vmAssociatedMks.addAll(getMks(vm.getVnicsList()));
        vmAssociatedMks.addAll(getMks(vm.getDvpgList()));
        vmAssociatedMks.addAll(getMks(vm.getSecurityGroupsList()));
        vmAssociatedMks.addAll(getMks(vm.getIpSetsList()));
        vmAssociatedMks.addAll(getMks(vm.getStandardPortgroupList()));
        vmAssociatedMks.addAll(getMks(vm.getSecurityTagsList()));
        vmAssociatedMks.addAll(getMks(vm.getLayer2NetworksList()));

        // Switch keys need one blocking session read per logical port, so this step grows with the
        // number of ports.
        Set<String> nsxtLogicalPortMks = getMks(vm.getNsxtLogicalPortsList());
        Set<String> nsxtLogicalSwitchMks = getNSXTLogicalSwitchMs(nsxtLogicalPortMks);
        vmAssociatedMks.addAll(nsxtLogicalPortMks);
        vmAssociatedMks.addAll(nsxtLogicalSwitchMks);

        vmAssociatedMks.add(vm.getModelKey());
        if (vm.getDatacenter() != null) {
            vmAssociatedMks.add(vm.getDatacenter().getModelKey());
        }
        if (vm.getCluster() != null) {
            vmAssociatedMks.add(vm.getCluster().getModelKey());
        }
        if (vm.getHost() != null) {
            vmAssociatedMks.add(vm.getHost().getModelKey());
        }

        return filterOnAppliedToMks(fwRuleMkSet, vmAssociatedMks);
    }

    /**
     * Loads the rules and skips disabled ones; a rule is kept when it applies to anything or
     * shares a key with the given set. For example, applied-to keys {sg-1, host-2} and associated
     * keys {vm-1, sg-1} intersect in one key, so the rule is kept.
     */
    private Set<RuleDataDO> filterOnAppliedToMks(Set<ModelKey> fwRuleMkSet, Set<String> associatedMks)
            throws Exception {
        Set<RuleDataDO> ret = new HashSet<>();
        Iterable<RuleDataDO> ruleDataDOs = getRuleDataDOs(fwRuleMkSet);

        for (RuleDataDO rule : ruleDataDOs) {
            if (rule.getDisabled()) {
                continue;
            }
            List<RuleAppliedTo> appliedTo = rule.getAppliedToList();
            Set<String> appliedToMks = getAppliedToMks(appliedTo);
            if (rule.getAnyAppliedTo()
                    || Sets.intersection(appliedToMks, associatedMks).size() > 0) {
                ret.add(rule);
            }
        }

        return ret;
    }

    /**
     * A port that cannot be read, or that has no device, adds no switch key; otherwise the
     * device's model key is taken as the switch key.
     */
    private Set<String> getNSXTLogicalSwitchMs(Set<String> nsxtLogicalPortMks) throws Exception {
        Set<String> logicalSwitchMks = new HashSet<>();
        for (String lpMk : nsxtLogicalPortMks) {
            NSXTLogicalPort lp = (NSXTLogicalPort) session
                    .get(new ModelKey(lpMk), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (lp != null && lp.getDevice() != null) {
                logicalSwitchMks.add(lp.getDevice().getModelKey().getKey());
            }
        }
        return logicalSwitchMks;
    }

    /**
     * Returns subset of rules based on direction
     * 
     * @param ruleDataDOS
     * @param srcVmMk
     * @param destVmMk
     * @param vmMk
     * @return subset of rules based on direction
     */
    public Set<RuleDataDO> filterOnDirection(Set<RuleDataDO> ruleDataDOS, ModelKey srcVmMk,
            ModelKey destVmMk, ModelKey vmMk) {
        // vmMk must be non-null; it can match the source, the destination, both or neither.
        boolean matchesSrcVM = vmMk.equals(srcVmMk);
        boolean matchesDestVM = vmMk.equals(destVmMk);
        Set<String> in = Sets.newHashSet();
        // Both enum spellings are stored lower-cased and the rule direction is lower-cased before
        // lookup, so the match ignores case.
        in.add(FirewallDirection.IN.getValue().toLowerCase());
        in.add(FirewallRuleDirection.INBOUND.getValue().toLowerCase());

        Set<String> out = Sets.newHashSet();
        out.add(FirewallDirection.OUT.getValue().toLowerCase());
        out.add(FirewallRuleDirection.OUTBOUND.getValue().toLowerCase());

        // Compared with equalsIgnoreCase below, so any case of the INOUT value matches.
        String inout = FirewallDirection.INOUT.getValue();
        Set<RuleDataDO> ruleDataFilteredOnDirection = new HashSet<>();
        for (RuleDataDO ruleDataDO : ruleDataDOS) {
            // Rules are checked in order: empty direction, inbound for the destination VM,
            // outbound for the source VM, then both directions; a rule failing all four is
            // dropped. For example, an inbound rule is dropped when vmMk equals only srcVmMk.
            if (NullOrEmpty.isTrue(ruleDataDO.getDirection())) {
                // if direction is empty then allow the rule
                ruleDataFilteredOnDirection.add(ruleDataDO);
                continue;
            }
            if (in.contains(ruleDataDO.getDirection().toLowerCase()) && matchesDestVM) {
                ruleDataFilteredOnDirection.add(ruleDataDO);
                continue;
            }

            if (out.contains(ruleDataDO.getDirection().toLowerCase()) && matchesSrcVM) {
                ruleDataFilteredOnDirection.add(ruleDataDO);
                continue;
            }
            if (inout.equalsIgnoreCase(ruleDataDO.getDirection())) {
                ruleDataFilteredOnDirection.add(ruleDataDO);
                continue;
            }
        }
        return ruleDataFilteredOnDirection;
    }

    /**
     * Applied-to entries without an entity reference are ignored, so a rule holding only such
     * entries matches only through its any-applied-to flag.
     */
    public static Set<String> getAppliedToMks(List<RuleAppliedTo> appliedTo) {
        return appliedTo.stream().filter(RuleAppliedTo::hasEntityRef)
                .map(rule -> rule.getEntityRef().getModelKey()).collect(Collectors.toSet());
    }

    /**
     * A null collection yields an empty set and null references are skipped.
     */
    private Set<String> getMks(Collection<ReferenceDO> refSet) {
        if (refSet == null) {
            return Sets.newHashSet();
        }
        return refSet.stream().filter(ref -> ref != null).map(ReferenceDO::getModelKey)
                .collect(Collectors.toSet());
    }

    /**
     * Returns null when the firewall has no denormalized data; getContextData checks for that
     * before building.
     */
    public FirewallConfigDataDO getFirewallConfigDataDO(ModelKey fwmk) throws Exception {
        DenormEntity denormEntity = (DenormEntity) session
                .get(fwmk, BaseCoreEntity.PropertyName._denorm.name()).get();
        if (denormEntity != null) {
            return FirewallConfigDataDO.newBuilder().mergeFrom(denormEntity.getMessage()).build();
        }
        return null;
    }

    /**
     * Sets key, firewall reference and manager, adds the optional references, then adds one
     * RuleSetDetail per firewall rule set in the firewall's order, even when it matched no rule.
     * numRules sums the matches, so rule sets matching three and two rules give 5.
     */
    private FirewallContext.Builder getBuilder(@Nullable ModelKey appliedAt, boolean isVMManagedByNSXT,
            Map<ReferenceDO, RuleDataDO> ruleMap, @NotNull FirewallConfigDataDO fw,
            @Nullable ReferenceDO srcEntity, @Nullable ReferenceDO destEntity) {
        FirewallContext.Builder fwContextBuilder = FirewallContext.newBuilder();
        fwContextBuilder.setModelKey(generateFWContextMK());
        fwContextBuilder.setFirewall(getFWReference(fw));
        fwContextBuilder.setManager(fw.getManager());
        if (appliedAt != null) {
            fwContextBuilder.setAppliedAt(getAppliedAtRef(appliedAt));
        }

        if (srcEntity != null) {
            fwContextBuilder.setSrcEntity(srcEntity);
        }

        if (destEntity != null) {
            fwContextBuilder.setDestEntity(destEntity);
        }

        List<RuleSetDO> ruleSets = fw.getRuleSetsList();
        for (RuleSetDO ruleSetDO : ruleSets) {
            RuleSetDetail.Builder ruleSetInter = RuleSetDetail.newBuilder()
                    .setType(ruleSetDO.getType());
            List<ReferenceDO> rules = ruleSetDO.getRulesList();

            // Rebuilt for every rule set from the same ruleMap; if two entries share a model key
            // with different names, only one of them survives here.
            Map<String, RuleDataDO> mkRuleDataDOMap = getRuleMkToRuleDataDOMap(ruleMap);
            Set<String> ruleMks = mkRuleDataDOMap.keySet();
            for (ReferenceDO ruleRef : rules) {
                // Rules a set references but that were not loaded are left out without notice.
                if (ruleMks.contains(ruleRef.getModelKey())) {
                    ruleSetInter.addRules(mkRuleDataDOMap.get(ruleRef.getModelKey()));
                }
            }
            fwContextBuilder.addRuleSets(ruleSetInter);
            fwContextBuilder.setNumRules(fwContextBuilder.getNumRules() + ruleSetInter.getRulesCount());
        }
        return fwContextBuilder;
    }

    private Map<String, RuleDataDO> getRuleMkToRuleDataDOMap(Map<ReferenceDO, RuleDataDO> ruleMap) {
        Map<String, RuleDataDO> resultMap = Maps.newHashMap();
        for (ReferenceDO refDo : ruleMap.keySet()) {
            resultMap.put(refDo.getModelKey(), ruleMap.get(refDo));
        }
        return resultMap;
    }

    private ReferenceDO.Builder getFWReference(FirewallConfigDataDO fw) {
        return ReferenceDO.newBuilder().setModelKey(fw.getModelKey()).setName(fw.getName());
    }

    /**
     * A null key yields null, and getBuilder then leaves that reference unset.
     */
    private ReferenceDO getReferenceDO(ModelKey mk) {
        return mk == null ? null : ReferenceDO.newBuilder().setModelKey(mk.getKey()).build();
    }

    /**
     * Null yields null; getBuilder already skips the call when appliedAt is null.
     */
    private ReferenceDO getAppliedAtRef(ModelKey appliedAt) {
        if (appliedAt == null) {
            return null;
        }
        return ReferenceDO.newBuilder().setModelKey(appliedAt.getKey()).build();
    }

    /**
     * The key combines customerId, the firewall-context object type and the next counter value, so
     * keys from one instance differ, but two instances for the same customer can produce the same
     * key.
     */
    private String generateFWContextMK() {
        return new ModelKey(customerId, ObjectType.FIREWALL_CONTEXT.getNumber(),
                atomicInteger.incrementAndGet()).getKey();
    }

    /**
     * Issues every read before waiting on any. successfulAsList turns failed or cancelled reads
     * into null entries, and the list then goes through CommonUtils.removeNulls.
     * Iterables.transform returns a lazy view, so messages are rebuilt on every pass over the
     * result.
     */
    private Iterable<RuleDataDO> getRuleDataDOs(Iterable<ModelKey> fwRuleMks) throws Exception {
        List<ListenableFuture<IEntity>> firewallGetFutures = new ArrayList<ListenableFuture<IEntity>>();
        for (ModelKey fwRuleMk : fwRuleMks) {
            firewallGetFutures
                    .add(session.get(fwRuleMk, BaseCoreEntity.PropertyName._denorm.name()));
        }

        Iterable<IEntity> fwRuleEntities = CommonUtils.removeNulls(
                Futures.successfulAsList(firewallGetFutures).get());
        return Iterables.transform(fwRuleEntities, new Function<IEntity, RuleDataDO>() {
            @Override
            @Nullable
            public RuleDataDO apply(@Nullable IEntity input) {
                // Each entity is cast to DenormEntity while the view is iterated, so a different
                // entity type fails at that time rather than here.
                DenormEntity de = (DenormEntity) input;
                return RuleDataDO.newBuilder().mergeFrom(de.getMessage()).build();
            }
        });
    }

    /**
     * Returns true when there are no rule sets or every rule set is empty.
     */
    private boolean isFirewallContextEmpty(FirewallContext.Builder fwContextBuilder) {
        for (RuleSetDetail ruleSetDetail : fwContextBuilder.getRuleSetsList()) {
            if (ruleSetDetail.getRulesList().size() > 0) {
                return false;
            }
        }
        return true;
    }

}
