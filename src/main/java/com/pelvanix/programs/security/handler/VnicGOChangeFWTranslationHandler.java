/*
 * Updates firewall translation state when the set of grouping objects linked to a single vnic
 * changes. doRun loads the translation entity named by the event key and reads the vnic it points
 * to. It then merges the added and removed group objects from every property change. Removed
 * groups are passed to setForRecompute, and added groups are passed to addToUpdateSet with that
 * one vnic. Both calls write into the same out map.
 */
package com.pelvanix.programs.security.handler;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.vmware.vcenter.core.VnicGOTranslationEntity;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
This class is to handle the change event of VnicGO.
Vnic and GO relationship is handled by VnicGO entity only.
*/
public class VnicGOChangeFWTranslationHandler extends FWTranslationHandler {

    public VnicGOChangeFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache, ModelKeyDO vcMkDo) {
        super(session, translationCache, vcMkDo);
    }

    @Override
    protected void doRun(ModelKeyDO goTransMkDO, ChangeEvent changeEvent, FirewallTranslationCache translationCache, Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        ModelKeyDO vnicMkDO;
        try {
            // Only the _canonical property is requested, and the result is cast to
            // VnicGOTranslationEntity.
            VnicGOTranslationEntity goTranslationEntity = (VnicGOTranslationEntity) session.get(MkDOUtils.mk(goTransMkDO), BaseCoreEntity.PropertyName._canonical.name()).get();
            // A missing entity is logged and the event is skipped without touching out.
            if (goTranslationEntity == null) {
                logger.error("VnicGoTranslationEntity is null for Mk {}", goTransMkDO);
                return;
            }
            vnicMkDO = MkDOUtils.mkDO(goTranslationEntity.getVnic().getModelKey());
        } catch (Exception e) {
            logger.error("Error during processing",e);
            throw Throwables.propagate(e);
        }
        // Merging across changes means a group that appears in several changes is counted once in
        // each set.
        Set<ModelKeyDO> addedGOMkDos = new HashSet<>();
        Set<ModelKeyDO> deletedGOMkDos = new HashSet<>();
        changeEvent.getChangeList().forEach(propertyChange -> {
            addedGOMkDos.addAll(MkDOUtils.mkDO(propertyChange.getAddedToCollectionList()));
            deletedGOMkDos.addAll(MkDOUtils.mkDO(propertyChange.getDeletedFromCollectionList()));
        });
        logger.info("addedGOMkDos size: {} deletedGOMkDos size: {}",addedGOMkDos.size(),deletedGOMkDos.size());
        // Deletions are applied before additions.
        setForRecompute(deletedGOMkDos,out);
        addToUpdateSet(translationCache, addedGOMkDos, Sets.newHashSet(vnicMkDO), out);
    }
}
