/*
 * Turns VMs added under a host into added VNIC relations for firewall rules. The watched set
 * starts with the host. It also gains the host's cluster when any firewall depends on clusters, so
 * a rule on either object picks up the change. The added VM keys in each property change are
 * resolved to VNICs through the relationship store and merged into the update map.
 */
package com.pelvanix.programs.security.handler;

import com.google.common.collect.Sets;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.Map;
import java.util.Set;

public class HostVMChangeFWTranslationHandler extends FWTranslationHandler {

    public HostVMChangeFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache,
            ModelKeyDO mkDO) {
        super(session, translationCache, mkDO);
    }

    @Override
    protected void doRun(ModelKeyDO hostMkDO, ChangeEvent changeEvent, FirewallTranslationCache translationCache,
            Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        Set<ModelKeyDO> goMkDos = Sets.newHashSet(hostMkDO);
        // The cluster lookup runs only when cluster dependencies exist; a null cluster leaves the
        // host alone in the watched set.
        if (translationCache.fwDependsOn(ObjectType.CLUSTER)) {
            ModelKeyDO clusterMkDo = getCluster(hostMkDO);
            if (clusterMkDo != null) {
                goMkDos.add(clusterMkDo);
            }
        }

        if (!translationCache.fwDependsOn(goMkDos)) {
            // ignore the change as no recompute is required
            return;
        }

        boolean recomputeRule = checkDeleteAndSetRecompute(goMkDos, changeEvent, out);
        if (recomputeRule)
            return;

        // addToUpdateSet runs once per property change, each time with the full watched set but
        // only that change's VNICs.
        changeEvent.getChangeList().forEach(propertyChange -> {
            Set<ModelKeyDO> vmMkDos = MkDOUtils.mkDO(propertyChange.getAddedToCollectionList());
            GOVnicRelationshipStore vniRelStore = new GOVnicRelationshipStore(session.getConfigStore());
            Set<ModelKeyDO> vnicMkDos = vniRelStore.getAssociatedVnics(vmMkDos, vcMkDo);

            addToUpdateSet(translationCache, goMkDos, vnicMkDos, out);
        });
    }

}
