/*
 * Keeps an in-memory index of firewall rules and the GO keys they use on their source or
 * destination side, so callers can ask which rules depend on a given GO or object type. The index
 * is persisted as a Base64-encoded protobuf through serializeToBase64 and the String constructor.
 * Per-rule data lives in ruleToRuleInfo. goTypeTogoToGORules and anyRuleSet are reverse views, and
 * every add and remove method updates them alongside that map. A rule must be registered with
 * addRule, or loaded from state, before the per-rule mutators and queries act on it; for unknown
 * rules they only log an error and return a default.
 */
package com.pelvanix.programs.security.cache;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.FWRuleInfoDO;
import com.pelvanix.model.protobufs.FWRuleTranslationCacheDO;
import com.pelvanix.model.protobufs.FirewallInfoDO;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.StatefulProcessor;

import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirewallTranslationCache implements StatefulProcessor.IState {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Firewall keys known to the cache, including ones with no rules; serializeToBase64 emits an
     * entry for each, so a firewall without rules survives a round trip.
     */
    private Set<ModelKeyDO> firewalls;
    /**
     * Primary per-rule store, keyed by rule key; membership here is what decides whether a rule is
     * known.
     */
    private Map<ModelKeyDO, RuleInfo> ruleToRuleInfo;
    /**
     * Reverse index from object type number (from getOt) to GO key to the rules using that GO as
     * source or destination. Grouping by type lets fwDependsOn(ObjectType) answer with a single
     * key lookup.
     */
    private Map<Integer, Map<ModelKeyDO, GORuleSet>> goTypeTogoToGORules;
    /**
     * Rules marked source-any or destination-any. A rule is source-any exactly when it is in
     * srcRules here, because RuleInfo keeps no such flag.
     */
    private GORuleSet anyRuleSet;

    /**
     * Rebuilds the cache from a string produced by serializeToBase64. A decode or parse failure is
     * logged and rethrown unchecked by Throwables.propagate, so no instance is returned.
     */
    public FirewallTranslationCache(String base64State) {
        firewalls = new HashSet<>();
        ruleToRuleInfo = new HashMap<>();
        goTypeTogoToGORules = new HashMap<>();
        anyRuleSet = new GORuleSet();

        try {
            FWRuleTranslationCacheDO fwTranslation =
                FWRuleTranslationCacheDO.newBuilder().mergeFrom(Base64.getDecoder().decode(base64State)).build();

            // Each rule goes through all three populate methods, so the primary map and both
            // reverse views start consistent. If a rule key repeats, the later RuleInfo replaces
            // the earlier one, while its GO entries add to the index.
            fwTranslation.getFirewallInfoList().forEach(fwInfo -> {
                ModelKeyDO firewallMk = fwInfo.getFirewallMk();
                firewalls.add(firewallMk);

                fwInfo.getRuleInfoList().forEach(ruleInfoDO -> {
                    populateRuleInfo(firewallMk, ruleInfoDO);
                    populateAnyRuleSet(ruleInfoDO);
                    populateGORuleMap(ruleInfoDO);
                });
            });
        } catch (Exception e) {
            logger.error("Error in parsing FWRuleTranslationCacheDO", e);
            Throwables.propagate(e);
        }
    }

    /**
     * Copies the inverted flags and GO lists into a fresh RuleInfo bound to its firewall; the any
     * flags go to anyRuleSet instead.
     */
    private void populateRuleInfo(ModelKeyDO firewallMk, FWRuleInfoDO ruleInfoDO) {
        RuleInfo ruleInfo = new RuleInfo();
        ruleInfo.setSrcInv(ruleInfoDO.getSrcInv());
        ruleInfo.setDstInv(ruleInfoDO.getDstInv());
        ruleInfo.setFirewallMkDO(firewallMk);

        ruleInfo.getSrcGOs().addAll(ruleInfoDO.getSrcGOsList());
        ruleInfo.getDstGOs().addAll(ruleInfoDO.getDstGOsList());

        ModelKeyDO ruleMkDo = ruleInfoDO.getRuleMk();
        ruleToRuleInfo.put(ruleMkDo, ruleInfo);
    }

    /**
     * Adds the rule to the source set of each source GO and to the destination set of each
     * destination GO, creating type and GO entries on demand through getGoRuleSet.
     */
    private void populateGORuleMap(FWRuleInfoDO ruleInfoDO) {
        ModelKeyDO ruleMkDo = ruleInfoDO.getRuleMk();

        ruleInfoDO.getSrcGOsList().forEach(goMkDo -> {
            GORuleSet goRuleSet = getGoRuleSet(goMkDo);
            goRuleSet.getSrcRules().add(ruleMkDo);
        });

        ruleInfoDO.getDstGOsList().forEach(goMkDo -> {
            GORuleSet goRuleSet = getGoRuleSet(goMkDo);
            goRuleSet.getDstRules().add(ruleMkDo);
        });
    }

    private void populateAnyRuleSet(FWRuleInfoDO ruleInfoDO) {
        ModelKeyDO ruleMkDo = ruleInfoDO.getRuleMk();
        if (ruleInfoDO.getSrcAny()) {
            anyRuleSet.getSrcRules().add(ruleMkDo);
        }

        if (ruleInfoDO.getDstAny()) {
            anyRuleSet.getDstRules().add(ruleMkDo);
        }
    }

    /**
     * Two-level get-or-create. For example, a GO of type 5 that is missing from the index first
     * gets an empty map under key 5, then an empty GORuleSet under its own key, which is returned
     * for the caller to fill.
     */
    private GORuleSet getGoRuleSet(ModelKeyDO goMkDo) {
        return goTypeTogoToGORules.computeIfAbsent(goMkDo.getOt(), (T) -> new HashMap<>())
                .computeIfAbsent(goMkDo, (T) -> new GORuleSet());
    }

    /**
     * Empty cache for when no state exists yet; rules are then registered with addRule.
     */
    public FirewallTranslationCache() {
        firewalls = new HashSet<>();
        ruleToRuleInfo = new HashMap<>();
        goTypeTogoToGORules = new HashMap<>();
        anyRuleSet = new GORuleSet();
    }

    /**
     * Groups rules by their firewall and writes one FirewallInfoDO per firewall. Order follows
     * HashMap and HashSet iteration, so the output string is not stable between calls.
     */
    @Override
    public String serializeToBase64() {

        FWRuleTranslationCacheDO.Builder fwTransBuilder = FWRuleTranslationCacheDO.newBuilder();

        // create a map of firewall -> ruleInfos
        Map<ModelKeyDO, Set<FWRuleInfoDO>> cacheMap = new HashMap<>();
        // Seeding from firewalls first makes firewalls without rules appear with an empty rule
        // list.
        firewalls.forEach(fwMkDo -> cacheMap.computeIfAbsent(fwMkDo, (T) -> new HashSet<>()));

        // from ruleToRuleInfo, populate cacheMap

        ruleToRuleInfo.forEach((ruleMkDO, ruleInfo) -> {
            // A rule whose firewall is not in firewalls still gets an entry here, and loading the
            // string then adds that firewall to the set.
            Set<FWRuleInfoDO> ruleInfoDOSet = cacheMap.computeIfAbsent(ruleInfo.getFirewallMkDO(), (T) -> new HashSet<>());
            // The any flags are read from anyRuleSet through isSrcAny and isDstAny. These never
            // log here, since each rule key comes from ruleToRuleInfo.
            ruleInfoDOSet.add(FWRuleInfoDO.newBuilder().setRuleMk(ruleMkDO)
                    .setSrcAny(isSrcAny(ruleMkDO))
                    .setDstAny(isDstAny(ruleMkDO))
                    .setSrcInv(ruleInfo.isSrcInv()).setDstInv(ruleInfo.isDstInv())
                    .addAllSrcGOs(ruleInfo.getSrcGOs()).addAllDstGOs(ruleInfo.getDstGOs())
                    .build());
        });

        // construct the FWRuleTranslationCacheDO using cache map
        cacheMap.forEach((fwMkDo, ruleInfoSet) -> {
            fwTransBuilder.addFirewallInfo(FirewallInfoDO.newBuilder().setFirewallMk(fwMkDo).addAllRuleInfo(ruleInfoSet));
        });

        return Base64.getEncoder().encodeToString(fwTransBuilder.build().toByteArray());
    }

    /**
     * Resets all four structures to empty, matching a cache built by the no-argument constructor.
     */
    @Override
    public void clear() {
        firewalls.clear();
        goTypeTogoToGORules.clear();
        ruleToRuleInfo.clear();
        anyRuleSet = new GORuleSet();
    }

    /**
     * True while any GO of this type has an entry in the index. Entries emptied by the remove
     * methods or by addAsSrcAny and addAsDstAny stay present; only deleteRule prunes empty GO and
     * type entries.
     */
    public boolean fwDependsOn(ObjectType type) {
        return goTypeTogoToGORules.containsKey(type.getNumber());
    }

    /**
     * Stops at the first GO found in the index, and returns false for an empty collection.
     */
    public boolean fwDependsOn(Collection<ModelKeyDO> goMkDos) {
        for (ModelKeyDO goMk : goMkDos) {
            if (fwDependsOn(goMk)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only that the GO has an entry, not that its rule sets are non-empty.
     */
    public boolean fwDependsOn(ModelKeyDO goMkDo) {
        Map<ModelKeyDO, GORuleSet> goToGoInfo = goTypeTogoToGORules.get(goMkDo.getOt());
        return goToGoInfo != null && goToGoInfo.containsKey(goMkDo);
    }

    /**
     * Returns a new set, so callers may change it without touching the index; an unknown GO or
     * type yields an empty set.
     */
    public Set<ModelKeyDO> getSrcFWRules(ModelKeyDO goMkDO) {
        Set<ModelKeyDO> ret = new HashSet<>();
        Map<ModelKeyDO, GORuleSet> goToGoInfo = goTypeTogoToGORules.get(goMkDO.getOt());

        if (goToGoInfo != null) {
            GORuleSet goRuleSet = goToGoInfo.get(goMkDO);
            if (goRuleSet != null) {
                ret.addAll(goRuleSet.getSrcRules());
            }
        }

        return ret;
    }

    public Set<ModelKeyDO> getDstFWRules(ModelKeyDO goMkDO) {
        Set<ModelKeyDO> ret = new HashSet<>();
        Map<ModelKeyDO, GORuleSet> goToGoInfo = goTypeTogoToGORules.get(goMkDO.getOt());

        if (goToGoInfo != null) {
            GORuleSet goRuleSet = goToGoInfo.get(goMkDO);
            if (goRuleSet != null) {
                ret.addAll(goRuleSet.getDstRules());
            }
        }

        return ret;
    }

    /**
     * Replaces the contents in place rather than the reference, so a set obtained earlier from
     * getFirewalls sees the change; null empties it.
     */
    public void setFirewalls(Set<ModelKeyDO> firewalls) {
        this.firewalls.clear();

        if (firewalls != null) {
            this.firewalls.addAll(firewalls);
        }
    }

    /**
     * Returns the live internal set, not a copy.
     */
    public Set<ModelKeyDO> getFirewalls(){ return firewalls;}
    /**
     * Linear scan over all rules, matching on their firewall; returns a fresh set, which is empty
     * when no rule belongs to that firewall.
     */
    public Set<ModelKeyDO> getAllFWRules(ModelKeyDO firewallMkDO) {
        Set<ModelKeyDO> fwRules = ruleToRuleInfo.entrySet().stream()
                .filter(entry -> entry.getValue().getFirewallMkDO().equals(firewallMkDO))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        return fwRules == null ? Sets.newHashSet() : fwRules;
    }

    /**
     * Updates both the rule's own source GO set and the reverse index, creating type and GO
     * entries as needed; re-adding a GO changes nothing because both are sets. This does not
     * remove an existing source-any mark.
     */
    public void addSrcGOs(ModelKeyDO ruleMkDO, Set<ModelKeyDO> addedGOMkdos) {
        RuleInfo ruleInfo = ruleToRuleInfo.get(ruleMkDO);

        if (ruleInfo != null) {
            ruleInfo.getSrcGOs().addAll(addedGOMkdos);
            addedGOMkdos.forEach(goMkdo -> {
                goTypeTogoToGORules.computeIfAbsent(goMkdo.getOt(), (T) -> new HashMap<>())
                        .computeIfAbsent(goMkdo, (T) -> new GORuleSet())
                        .getSrcRules().add(ruleMkDO);
            });
        } else {
            logger.error("addSrcGOs called for unknown rule: " + mk(ruleMkDO).getKey());
        }
    }

    /**
     * Drops the rule from each GO's source set but leaves emptied GO and type entries in the
     * index; GOs the rule never had are skipped quietly.
     */
    public void removeSrcGOs(ModelKeyDO ruleMkDO, Set<ModelKeyDO> deletedGOMkdos) {
        RuleInfo ruleInfo = ruleToRuleInfo.get(ruleMkDO);
        if (ruleInfo != null) {
            ruleInfo.getSrcGOs().removeAll(deletedGOMkdos);
            deletedGOMkdos.forEach(goMkDo -> {
                Map<ModelKeyDO, GORuleSet> goRuleMap = goTypeTogoToGORules.get(goMkDo.getOt());
                if (goRuleMap != null) {
                    GORuleSet ruleSet = goRuleMap.get(goMkDo);
                    if (ruleSet != null) {
                        ruleSet.getSrcRules().remove(ruleMkDO);
                    }
                }
            });
        } else {
            logger.error("removeSrcGOs called for unknown rule: " + mk(ruleMkDO).getKey());
        }
    }

    /**
     * Destination counterpart of addSrcGOs, with the same index upkeep.
     */
    public void addDstGOs(ModelKeyDO ruleMkDO, Set<ModelKeyDO> addedGOMkdos) {
        RuleInfo ruleInfo = ruleToRuleInfo.get(ruleMkDO);

        if (ruleInfo != null) {
            ruleInfo.getDstGOs().addAll(addedGOMkdos);
            addedGOMkdos.forEach(goMkdo -> {
                goTypeTogoToGORules.computeIfAbsent(goMkdo.getOt(), (T) -> new HashMap<>())
                        .computeIfAbsent(goMkdo, (T) -> new GORuleSet())
                        .getDstRules().add(ruleMkDO);
            });
        } else {
            logger.error("addDstGOs called for unknown rule: " + mk(ruleMkDO).getKey());
        }
    }

    /**
     * Destination counterpart of removeSrcGOs; emptied entries likewise stay in the index.
     */
    public void removeDstGOs(ModelKeyDO ruleMkDO, Set<ModelKeyDO> deletedGOMkdos) {
        RuleInfo ruleInfo = ruleToRuleInfo.get(ruleMkDO);
        if (ruleInfo != null) {
            ruleInfo.getDstGOs().removeAll(deletedGOMkdos);
            deletedGOMkdos.forEach(goMkDo -> {
                Map<ModelKeyDO, GORuleSet> goRuleMap = goTypeTogoToGORules.get(goMkDo.getOt());
                if (goRuleMap != null) {
                    GORuleSet ruleSet = goRuleMap.get(goMkDo);
                    if (ruleSet != null) {
                        ruleSet.getDstRules().remove(ruleMkDO);
                    }
                }
            });
        } else {
            logger.error("removeDstGOs called for unknown rule: " + mk(ruleMkDO).getKey());
        }

    }

    /**
     * Only the flag changes; the inverted flags touch neither reverse view.
     */
    public void addAsSrcInv(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            ruleToRuleInfo.get(ruleMkDO).setSrcInv(true);
        } else {
            logger.error("addAsSrcInv called for unknown rule: " + mk(ruleMkDO).getKey());
        }

    }

    public void removeAsSrcInv(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            ruleToRuleInfo.get(ruleMkDO).setSrcInv(false);
        } else {
            logger.error("removeAsSrcInv called for unknown rule: " + mk(ruleMkDO).getKey());
        }
    }

    public void addAsDstInv(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            ruleToRuleInfo.get(ruleMkDO).setDstInv(true);
        } else {
            logger.error("addAsDstInv called for unknown rule: " + mk(ruleMkDO).getKey());
        }

    }

    public void removeAsDstInv(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            ruleToRuleInfo.get(ruleMkDO).setDstInv(false);
        } else {
            logger.error("removeAsDstInv called for unknown rule: " + mk(ruleMkDO).getKey());
        }
    }

    /**
     * Marks the rule source-any and detaches it from every source GO, both in the index and in its
     * own srcGOs, so source lookups by GO no longer return it.
     */
    public void addAsSrcAny(ModelKeyDO ruleMkDO) {
        RuleInfo ruleInfo = ruleToRuleInfo.get(ruleMkDO);

        if (ruleInfo != null) {
            anyRuleSet.getSrcRules().add(ruleMkDO);
            // srcAny implies that rule is not dependent on any GO
            ruleInfo.getSrcGOs().forEach(goMkDo -> {
                Map<ModelKeyDO, GORuleSet> goRuleMap = goTypeTogoToGORules.get(goMkDo.getOt());
                if (goRuleMap != null) {
                    GORuleSet ruleSet = goRuleMap.get(goMkDo);
                    if (ruleSet != null) {
                        ruleSet.getSrcRules().remove(ruleMkDO);
                    }
                }
            });

            // Cleared only after the loop, because the loop reads this same set; clearing it first
            // would skip the index removals.
            ruleInfo.getSrcGOs().clear();
        } else {
            logger.error("addAsSrcAny called for unknown rule: " + mk(ruleMkDO).getKey());
        }
    }

    /**
     * Only drops the mark. The source GOs cleared by addAsSrcAny are not restored, so callers must
     * re-add them with addSrcGOs.
     */
    public void removeAsSrcAny(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            anyRuleSet.getSrcRules().remove(ruleMkDO);
        } else {
            logger.error("removeAsSrcAny called for unknown rule: " + mk(ruleMkDO).getKey());
        }
    }

    /**
     * Destination counterpart of addAsSrcAny; dstGOs is cleared only after the index has been
     * updated from it.
     */
    public void addAsDstAny(ModelKeyDO ruleMkDO) {
        RuleInfo ruleInfo = ruleToRuleInfo.get(ruleMkDO);
        if (ruleInfo != null) {
            anyRuleSet.getDstRules().add(ruleMkDO);

            // dstAny implies that rule is not dependent on any GO
            ruleInfo.getDstGOs().forEach(goMkDo -> {
                Map<ModelKeyDO, GORuleSet> goRuleMap = goTypeTogoToGORules.get(goMkDo.getOt());
                if (goRuleMap != null) {
                    GORuleSet ruleSet = goRuleMap.get(goMkDo);
                    if (ruleSet != null) {
                        ruleSet.getDstRules().remove(ruleMkDO);
                    }
                }
            });
            ruleInfo.getDstGOs().clear();
        } else {
            logger.error("addAsDstAny called for unknown rule: " + mk(ruleMkDO).getKey());
        }
    }

    /**
     * As with removeAsSrcAny, destination GOs must be re-added separately.
     */
    public void removeAsDstAny(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            anyRuleSet.getDstRules().remove(ruleMkDO);
        } else {
            logger.error("removeAsDstAny called for unknown rule: " + mk(ruleMkDO).getKey());
        }
    }

    /**
     * Unknown rules log an error and read as not inverted.
     */
    public boolean isSrcInv(ModelKeyDO ruleMkDO) {
        RuleInfo ruleInfo = ruleToRuleInfo.get(ruleMkDO);
        if (ruleInfo != null) {
            return ruleInfo.isSrcInv();
        } else {
            logger.error("isSrcInv called for unknown rule: " + mk(ruleMkDO).getKey());
            return false;
        }
    }

    public boolean isDstInv(ModelKeyDO ruleMkDO) {
        RuleInfo ruleInfo = ruleToRuleInfo.get(ruleMkDO);
        if (ruleInfo != null) {
            return ruleInfo.isDstInv();
        } else {
            logger.error("isDstInv called for unknown rule: " + mk(ruleMkDO).getKey());
            return false;
        }
    }

    /**
     * Returns the rule's live set, so changing it bypasses the reverse index; addSrcGOs and
     * removeSrcGOs keep both in step. Unknown rules get a new empty set.
     */
    public Set<ModelKeyDO> getSrcGOs(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            return ruleToRuleInfo.get(ruleMkDO).getSrcGOs();
        } else {
            logger.error("getSrcGOs called for unknown rule: " + mk(ruleMkDO).getKey());
            return new HashSet<>();
        }
    }

    public Set<ModelKeyDO> getDstGOs(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            return ruleToRuleInfo.get(ruleMkDO).getDstGOs();
        } else {
            logger.error("getDstGOs called for unknown rule: " + mk(ruleMkDO).getKey());
            return new HashSet<>();
        }
    }

    /**
     * The rule must be known; the answer comes from anyRuleSet, not RuleInfo.
     */
    public boolean isSrcAny(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            return anyRuleSet.getSrcRules().contains(ruleMkDO);
        } else {
            logger.error("isSrcAny called for unknown rule: " + mk(ruleMkDO).getKey());
            return false;
        }
    }

    public boolean isDstAny(ModelKeyDO ruleMkDO) {
        if (ruleToRuleInfo.containsKey(ruleMkDO)) {
            return anyRuleSet.getDstRules().contains(ruleMkDO);
        } else {
            logger.error("isDstAny called for unknown rule: " + mk(ruleMkDO).getKey());
            return false;
        }
    }

    /**
     * Removes the rule from both sets of every GO it used, drops GO entries left with no rules and
     * type maps left with no GOs, then removes it from the primary map and anyRuleSet. Unknown
     * rules are ignored without a log.
     */
    public void deleteRule(ModelKeyDO ruleMkDo) {
        RuleInfo ruleInfo = ruleToRuleInfo.get(ruleMkDo);
        if (ruleInfo != null) {
            // The union of both sides means a GO used as both source and destination is visited
            // once.
            Set<ModelKeyDO> gos = new HashSet<>();
            gos.addAll(ruleInfo.getSrcGOs());
            gos.addAll(ruleInfo.getDstGOs());

            gos.forEach(goMkDO -> {
                Map<ModelKeyDO, GORuleSet> goRuleMap = goTypeTogoToGORules.get(goMkDO.getOt());
                if (goRuleMap != null) {
                    GORuleSet ruleSet = goRuleMap.get(goMkDO);
                    ruleSet.getSrcRules().remove(ruleMkDo);
                    ruleSet.getDstRules().remove(ruleMkDo);
                    if (ruleSet.getSrcRules().size() == 0 && ruleSet.getDstRules().size() == 0) {
                        goRuleMap.remove(goMkDO);
                    }

                    if (goRuleMap.size() == 0) {
                        goTypeTogoToGORules.remove(goMkDO.getOt());
                    }
                }
            });

            ruleToRuleInfo.remove(ruleMkDo);
            anyRuleSet.getSrcRules().remove(ruleMkDo);
            anyRuleSet.getDstRules().remove(ruleMkDo);
        }
    }

    /**
     * Registers the rule under a firewall, or moves an existing rule to a new one while keeping
     * its flags and GO sets. A new rule starts with no GOs, not inverted, and not in anyRuleSet.
     */
    public void addRule(ModelKeyDO ruleMkDo, ModelKeyDO fwMkDo) {
        ruleToRuleInfo.computeIfAbsent(ruleMkDo, (T) -> new RuleInfo())
                .setFirewallMkDO(fwMkDo);

        firewalls.add(fwMkDo);
    }

    /**
     * Per-rule record holding the owning firewall, the two inverted flags, and the source and
     * destination GO keys.
     */
    private static class RuleInfo {
        public ModelKeyDO getFirewallMkDO() {
            return firewallMkDO;
        }

        public void setFirewallMkDO(ModelKeyDO firewallMkDO) {
            this.firewallMkDO = firewallMkDO;
        }

        private ModelKeyDO firewallMkDO;

        public boolean isSrcInv() {
            return srcInv;
        }

        public void setSrcInv(boolean srcInv) {
            this.srcInv = srcInv;
        }

        public boolean isDstInv() {
            return dstInv;
        }

        public void setDstInv(boolean dstInv) {
            this.dstInv = dstInv;
        }

        private boolean srcInv;
        private boolean dstInv;

        private Set<ModelKeyDO> srcGOs;

        public Set<ModelKeyDO> getSrcGOs() {
            return srcGOs;
        }

        public Set<ModelKeyDO> getDstGOs() {
            return dstGOs;
        }

        private Set<ModelKeyDO> dstGOs;

        public RuleInfo() {
            srcInv = false;
            dstInv = false;
            srcGOs = new HashSet<>();
            dstGOs = new HashSet<>();
        }
    }

    /**
     * Builds a ModelKey from the key's cid, type and oid; it is used only for the key text in
     * error logs.
     */
    private static ModelKey mk(ModelKeyDO goMk) {
        return new ModelKey(goMk.getCid(), goMk.getOt(), goMk.getOid());
    }

    /**
     * The rules that reference one GO, split by source or destination side; anyRuleSet reuses the
     * same shape for the any marks.
     */
    private static class GORuleSet {
        public Set<ModelKeyDO> getSrcRules() {
            return srcRules;
        }

        public Set<ModelKeyDO> getDstRules() {
            return dstRules;
        }

        private Set<ModelKeyDO> srcRules;
        private Set<ModelKeyDO> dstRules;

        public GORuleSet() {
            srcRules = new HashSet<>();
            dstRules = new HashSet<>();
        }
    }
}
