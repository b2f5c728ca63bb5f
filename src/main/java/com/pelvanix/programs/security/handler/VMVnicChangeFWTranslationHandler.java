/*
 * Maps a change to a VM's vnics onto the grouping objects that the firewall rules depend on. The
 * first step gathers candidate objects. The VM itself is included when rules depend on VMs or AWS
 * instances, and its host, the host's cluster and its datacenter are included when rules depend on
 * those types. If the cache shows no dependency on that set, nothing happens. Otherwise a delete
 * check may flag recompute and stop early. If it does not, the vnics added in each property change
 * are passed to addToUpdateSet against the whole set.
 */
package com.pelvanix.programs.security.handler;

import com.google.common.collect.Sets;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.storage.session.IReadSession;

import java.util.Map;
import java.util.Set;

public class VMVnicChangeFWTranslationHandler extends FWTranslationHandler {

    public VMVnicChangeFWTranslationHandler (IReadSession session, FirewallTranslationCache translationCache, ModelKeyDO vcMkDo) {
        super (session,translationCache,vcMkDo);
    }

    @Override
    protected void doRun(ModelKeyDO vmMkDO, ChangeEvent changeEvent, FirewallTranslationCache translationCache, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        // A hash set means the VM key is stored once even when both the VM and AWS_INSTANCE checks
        // match.
        Set<ModelKeyDO> goMkDos = Sets.newHashSet();

        if (translationCache.fwDependsOn(ObjectType.VM)) {
            goMkDos.add(vmMkDO);
        }

        if(translationCache.fwDependsOn(ObjectType.AWS_INSTANCE)){
            goMkDos.add(vmMkDO);
        }

        if (translationCache.fwDependsOn(ObjectType.HOST)) {
            ModelKeyDO hostMkDO = getHost(vmMkDO);
            if (hostMkDO != null) {
                goMkDos.add(hostMkDO);
            }
        }

        // The cluster can only be found through the host, so a VM with no host adds no cluster,
        // even when rules depend on clusters.
        if (translationCache.fwDependsOn(ObjectType.CLUSTER)) {
            ModelKeyDO hostMkDO = getHost(vmMkDO);
            if (hostMkDO != null) {
                ModelKeyDO clusterMkDo = getCluster(hostMkDO);
                if (clusterMkDo != null) {
                    goMkDos.add(clusterMkDo);
                }
            }
        }

        if (translationCache.fwDependsOn(ObjectType.VC_DATACENTER)) {
            ModelKeyDO dcMkDO = getDatacenter(vmMkDO);
            if (dcMkDO != null) {
                goMkDos.add(dcMkDO);
            }
        }

        // A type-level dependency is not enough, because the collected objects themselves must be
        // ones that rules depend on. An empty set also reaches this check.
        if (!translationCache.fwDependsOn(goMkDos)) {
            return;
        }

        logger.info("goMkDos: {}", goMkDos);

        //checkDelete
        //if go changed goMkDos has no firewall
        //set recompute and exit
        boolean recomputeRule = checkDeleteAndSetRecompute(goMkDos, changeEvent, out);
        // When recompute was set, the added vnics are not processed at all.
        if (recomputeRule) {
            return;
        }

        changeEvent.getChangeList().forEach(propertyChange -> {
            // Only the added-to-collection entries are read here, and each change uses the same
            // goMkDos set.
            Set<ModelKeyDO> vnicMkDos = MkDOUtils.mkDO(propertyChange.getAddedToCollectionList());
            addToUpdateSet(translationCache, goMkDos, vnicMkDos, out);
        });
    }
}
