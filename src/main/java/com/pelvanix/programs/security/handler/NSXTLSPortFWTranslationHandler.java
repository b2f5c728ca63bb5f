/*
 * Turns logical switch membership changes into VNIC relation updates for dependent firewall rules.
 * After the dependency and delete checks, the keys added in each property change are treated as
 * logical ports. These are resolved to VNICs and pooled, so the update map is touched only once.
 */
package com.pelvanix.programs.security.handler;

import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NSXTLSPortFWTranslationHandler extends FWTranslationHandler {

    public NSXTLSPortFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache,
            ModelKeyDO mkDO) {
        super(session, translationCache, mkDO);
    }

    @Override
    protected void doRun(ModelKeyDO goMkDO, ChangeEvent changeEvent, FirewallTranslationCache translationCache,
            Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        // When no rule depends on this switch, the event is dropped without reading its changes.
        if (!translationCache.fwDependsOn(goMkDO)) {
            return;
        }

        boolean recomputeRule = checkDeleteAndSetRecompute(goMkDO, changeEvent, out);
        if (recomputeRule)
            return;
        // Pooling across all changes means a VNIC reached through ports in two changes is passed
        // on once.
        Set<ModelKeyDO> allVnicMkDos = new HashSet<ModelKeyDO>();
        changeEvent.getChangeList().forEach(propertyChange -> {
            Set<ModelKeyDO> ports = MkDOUtils.mkDO(propertyChange.getAddedToCollectionList());
            GOVnicRelationshipStore vnicRelStore = new GOVnicRelationshipStore(session.getConfigStore());
            Set<ModelKeyDO> vnicMkDos = vnicRelStore.getAssociatedVnics(ports, vcMkDo);

            allVnicMkDos.addAll(vnicMkDos);
        });

        addToUpdateSet(translationCache, goMkDO, allVnicMkDos, out);
    }

}
