/*
 * Handles a change in a VM's resource pool the same way the datacenter handler does, with logging
 * added. Each property change is handled on its own. Rules that the cache lists for the old pool
 * are flagged in out for source or destination recompute, and each flag is logged. Then, if the
 * cache reports a firewall dependency on the new pool, the vnics associated with the VM under the
 * vcenter key are fetched from a relationship store. That store is built from the session's config
 * store, and the vnics go to addToUpdateSet together with the new pool key.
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

public class VMResourcePoolChangeFWTranslationHandler extends FWTranslationHandler {

    public VMResourcePoolChangeFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache
                , ModelKeyDO vcMkDo) {
        super (session,translationCache,vcMkDo);
    }

    @Override
    protected void doRun(ModelKeyDO vmMkDo, ChangeEvent changeEvent, FirewallTranslationCache translationCache, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        changeEvent.getChangeList().forEach(propertyChange -> {
            ModelKeyDO resourcePoolMKDONew = MkDOUtils.mkDO(propertyChange.getNewValue());
            // The old pool is read only when the change has a non-empty old value, and the new
            // value is converted before this check whether or not it exists.
            if(NullOrEmpty.isFalse(propertyChange.getOldValue())) {
                ModelKeyDO resourcePoolMKDOOld = MkDOUtils.mkDO(propertyChange.getOldValue());
                //rules using the old resource pool as source get src recompute,
                //rules using it as destination get dst recompute
                translationCache.getSrcFWRules(resourcePoolMKDOOld).forEach( ruleMkDO -> {
                    logger.info("Setting to src recompute for fwr: {}",ruleMkDO);
                    // A rule referenced as both source and destination shares one
                    // FWRuleVnicRelUpdateSet, and both flags end up true.
                    out.computeIfAbsent(ruleMkDO,T -> new FWRuleVnicRelUpdateSet()).setSrcRecompute(true);
                });
                translationCache.getDstFWRules(resourcePoolMKDOOld).forEach( ruleMkDO -> {
                    logger.info("Setting to dst recompute for fwr: {}",ruleMkDO);
                    out.computeIfAbsent(ruleMkDO, T -> new FWRuleVnicRelUpdateSet()).setDstRecompute(true);
                });
            }
            // Without a dependency on the new pool, no vnic lookup or store creation happens for
            // this change.
            if(!translationCache.fwDependsOn(resourcePoolMKDONew))
                return;
            // A new store is created for each qualifying property change, not once per event.
            GOVnicRelationshipStore vnicRelStore = new GOVnicRelationshipStore(session.getConfigStore());
            addToUpdateSet(translationCache,resourcePoolMKDONew,vnicRelStore.getAssociatedVnics(Sets.newHashSet(vmMkDo),vcMkDo),out);
        });
    }
}
