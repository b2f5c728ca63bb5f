/*
 * Reacts to a change in a VM's datacenter property by flagging firewall rules for recomputation
 * and collecting vnics for the new datacenter. For each property change, doRun first handles the
 * old datacenter, if there is one: each rule that the cache lists for it on the source side gets a
 * source recompute flag in out, and each rule on the destination side gets a destination recompute
 * flag. It then looks up the VM's vnics under the vcenter key and passes them to addToUpdateSet
 * with the new datacenter.
 */
package com.pelvanix.programs.security.handler;

import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.Map;

public class VMDatacenterChangeFWTranslationHandler extends FWTranslationHandler {

    public VMDatacenterChangeFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache
            ,ModelKeyDO vcMkDo) {
        super(session,translationCache,vcMkDo);
    }


    @Override
    protected void doRun(ModelKeyDO vmMkDO, ChangeEvent changeEvent, FirewallTranslationCache translationCache, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        changeEvent.getChangeList().forEach(propertyChange -> {
            ModelKeyDO dcMKDONew = MkDOUtils.mkDO(propertyChange.getNewValue());
            // An empty or missing old value skips the recompute step, so only the new datacenter
            // is considered.
            if (NullOrEmpty.isFalse(propertyChange.getOldValue())) {
                ModelKeyDO dcMKDOOld = MkDOUtils.mkDO(propertyChange.getOldValue());
                //rules using the old dc as source get src recompute,
                //rules using it as destination get dst recompute
                for (ModelKeyDO ruleMkDO : translationCache.getSrcFWRules(dcMKDOOld)) {
                    // computeIfAbsent keeps one update set per rule, so a rule found by both loops
                    // ends up with both flags in a single entry.
                    out.computeIfAbsent(ruleMkDO,T -> new FWRuleVnicRelUpdateSet()).setSrcRecompute(true);
                }
                for (ModelKeyDO ruleMkDO : translationCache.getDstFWRules(dcMKDOOld)) {
                    out.computeIfAbsent(ruleMkDO, T -> new FWRuleVnicRelUpdateSet()).setDstRecompute(true);
                }
            }
            // This return only ends the current property change inside forEach, and later changes
            // in the event are still handled.
            if (!translationCache.fwDependsOn(dcMKDONew))
                return;
            GOVnicRelationshipStore vnicRelStore = new GOVnicRelationshipStore(session.getConfigStore());
            addToUpdateSet(translationCache, dcMKDONew, vnicRelStore.getAssociatedVnics(Sets.newHashSet(vmMkDO),vcMkDo), out);
        });
    }
}
