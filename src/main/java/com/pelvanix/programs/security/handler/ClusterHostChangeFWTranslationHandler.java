/*
 * Turns cluster change events into per-rule update sets. A cluster that no firewall rule depends
 * on is skipped. A membership deletion marks every rule that uses the cluster for recompute.
 * Otherwise the hosts added to the cluster are gathered, the vnics associated with them under the
 * handler's vc key are looked up, and those vnics are added to the source or destination vnic set
 * of each rule using the cluster. run repeats doRun's steps inline instead of calling it, so it
 * skips the base class's per-event logging and exception wrapping.
 */
package com.pelvanix.programs.security.handler;

import com.google.common.collect.Sets;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClusterHostChangeFWTranslationHandler extends FWTranslationHandler {

    public ClusterHostChangeFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache, ModelKeyDO vcMkDo) {
        super(session, translationCache, vcMkDo);
    }

    @Override
    public Map<ModelKeyDO, FWRuleVnicRelUpdateSet> run(FirewallTranslationCache translationCache, Map<ModelKeyDO, ChangeEvent> mkChangeEventMap) {
        // One map is shared by all events, so updates to the same rule from several clusters
        // collect into a single entry.
        Map<ModelKeyDO, FWRuleVnicRelUpdateSet> ret = new HashMap<>();
        mkChangeEventMap.forEach((clusterMk, changeEvent) -> {
            if (!translationCache.fwDependsOn(clusterMk)) {
                return;//this node is not used in any of the rules, so nothing todo
            }

            // A full recompute already covers any additions in the same event, so an event with a
            // deletion stops here.
            boolean recomputeRules = checkDeleteAndSetRecompute(Sets.newHashSet(clusterMk), changeEvent, ret);
            if (recomputeRules) {
                return;//no more processing is needed
            }

            // Collects the added-to-collection entries of every property change in the event,
            // whichever property they belong to.
            Set<ModelKeyDO> addedHosts = new HashSet<>();
            for (PropertyChange propertyChange : changeEvent.getChangeList()) {
                addedHosts.addAll(MkDOUtils.mkDO(propertyChange.getAddedToCollectionList()));
            }

            // A store is built for each event, over the session's config store.
            GOVnicRelationshipStore vnicRelStore = new GOVnicRelationshipStore(session.getConfigStore());
            Set<ModelKeyDO> vnicsAdded = vnicRelStore.getAssociatedVnics(addedHosts, vcMkDo);

            addToUpdateSet(translationCache, clusterMk, vnicsAdded, ret);

        });
        return ret;
    }

    /**
     * Runs the same steps for a single cluster and writes into the caller's map; the base run
     * calls this once for each event.
     */
    @Override
    protected void doRun(ModelKeyDO clusterMkDo, ChangeEvent changeEvent, FirewallTranslationCache translationCache, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        if (!translationCache.fwDependsOn(clusterMkDo)) {
            return;//this node is not used in any of the rules, so nothing todo
        }

        boolean recomputeRules = checkDeleteAndSetRecompute(Sets.newHashSet(clusterMkDo), changeEvent, out);
        if (recomputeRules) {
            return;//no more processing is needed
        }

        Set<ModelKeyDO> addedHosts = new HashSet<>();
        for (PropertyChange propertyChange : changeEvent.getChangeList()) {
            addedHosts.addAll(MkDOUtils.mkDO(propertyChange.getAddedToCollectionList()));
        }

        GOVnicRelationshipStore vnicRelStore = new GOVnicRelationshipStore(session.getConfigStore());
        Set<ModelKeyDO> vnicsAdded = vnicRelStore.getAssociatedVnics(addedHosts, vcMkDo);

        addToUpdateSet(translationCache, clusterMkDo, vnicsAdded, out);
    }

}
