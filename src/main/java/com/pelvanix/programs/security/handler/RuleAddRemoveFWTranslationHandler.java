/*
 * Applies rules added to or removed from a firewall to the translation cache and the per-rule
 * update map. Rule keys are first gathered from fwRule property changes, and then deletions are
 * applied. Each added rule is then registered under the firewall and read from the session. Its
 * inversion flags, any-flags and source and destination grouping objects are copied into both the
 * cache and the rule's update set.
 */
package com.pelvanix.programs.security.handler;

import com.google.common.base.Throwables;
import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.model.protobufs.PropertyChangeType;
import com.pelvanix.model.vmware.vcenter.core.BaseFirewallRule;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleAddRemoveFWTranslationHandler extends FWTranslationHandler {

    /**
     * Declared in this class, so logger calls here use a logger named for the runtime class.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    public RuleAddRemoveFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache,
            ModelKeyDO mkDO) {
        super(session, translationCache, mkDO);
    }

    @Override
    protected void doRun(ModelKeyDO fwMkDo, ChangeEvent changeEvent, FirewallTranslationCache translationCache,
            Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {
        Set<ModelKeyDO> addedFWR = new HashSet<ModelKeyDO>();
        Set<ModelKeyDO> deletedFWR = new HashSet<ModelKeyDO>();
        // collect the added and deleted rule mkDos
        changeEvent.getChangeList().forEach(propertyChange -> {
            if ("fwRule".equals(propertyChange.getPropertyPath())) {
                // A reference-type change carries one rule key in its new value; other change
                // types carry the added keys as a collection list.
                if (propertyChange.getPropertyChangeType().equals(PropertyChangeType.PROP_REFERENCE)) {
                    addedFWR.add(MkDOUtils.mkDO(propertyChange.getNewValue()));
                } else {
                    addedFWR.addAll(MkDOUtils.mkDO(propertyChange.getAddedToCollectionList()));
                }

                // Deleted keys are read from every fwRule change, whatever its change type.
                deletedFWR.addAll(MkDOUtils.mkDO(propertyChange.getDeletedFromCollectionList()));
            }
        });

        logger.info("addedFWR size: {} deletedFWR size: {}", addedFWR.size(), deletedFWR.size());

        // Deletions run before additions. A rule key in both sets therefore gets deleteRule and
        // then addRule, and its shared update-set entry keeps deleted as true while also being
        // filled in below.
        deletedFWR.forEach(ruleMkDo -> {
            translationCache.deleteRule(ruleMkDo);
            out.computeIfAbsent(ruleMkDo, key -> new FWRuleVnicRelUpdateSet()).setDeleted(true);
        });

        addedFWR.forEach(ruleMkDo -> {
            translationCache.addRule(ruleMkDo, fwMkDo);
            FWRuleVnicRelUpdateSet updateSet = out.computeIfAbsent(ruleMkDo, key -> new FWRuleVnicRelUpdateSet());

            // get the source and destination objects and populate relations
            ModelKey ruleMk = MkDOUtils.mk(ruleMkDo);
            // Any failure to read or cast the rule is logged and rethrown unchecked through
            // Throwables.propagate, which stops the remaining added rules from being processed.
            try {
                BaseFirewallRule ruleData = (BaseFirewallRule) session.get(ruleMk, BaseCoreEntity.PropertyName._canonical.name())
                        .get();
                if (ruleData != null) {
                    addSrcDestInfo(updateSet, ruleData);
                } else {
                    // A rule that is not found keeps its addRule cache entry and an empty update
                    // set; only its source and destination data are skipped.
                    logger.warn("RuleData not found for mk={}", ruleMk);
                }

            } catch (Exception e) {
                logger.error("Error in fetching firewall rule: " + ruleMk, e);
                throw Throwables.propagate(e);
            }
        });
    }

    /**
     * Inversion flags are recorded only when true, so a false flag leaves the cache and update set
     * unchanged. On each side, an any-flag marks the side as any and skips grouping objects.
     * Otherwise the listed grouping objects are resolved to VNICs under vcMkDo as added members
     * and registered in the cache.
     */
    private void addSrcDestInfo(FWRuleVnicRelUpdateSet updateSet, BaseFirewallRule ruleData) {
        ModelKeyDO ruleMkDo = MkDOUtils.mkDO(ruleData.getModelKey());

        if (ruleData.getSourceInversion()) {
            translationCache.addAsSrcInv(ruleMkDo);
            updateSet.setSrcInv(ruleData.getSourceInversion());
        }

        if (ruleData.getDestInversion()) {
            translationCache.addAsDstInv(ruleMkDo);
            updateSet.setDstInv(ruleData.getDestInversion());
        }

        if (ruleData.isAnySource()) {
            updateSet.setSrcAny(true);
            translationCache.addAsSrcAny(ruleMkDo);
        } else {
            GOVnicRelationshipStore vnicRelStore = new GOVnicRelationshipStore(session.getConfigStore());
            Set<ModelKeyDO> goMkDOs = MkDOUtils.mkDO(ruleData.getSources());
            updateSet.getSrcVnicSet().addAddedMks(vnicRelStore.getAssociatedVnics(goMkDOs, vcMkDo));
            translationCache.addSrcGOs(ruleMkDo, goMkDOs);
        }

        if (ruleData.isAnyDestination()) {
            updateSet.setDstAny(true);
            translationCache.addAsDstAny(ruleMkDo);
        } else {
            GOVnicRelationshipStore vnicRelStore = new GOVnicRelationshipStore(session.getConfigStore());
            Set<ModelKeyDO> goMkDOs = MkDOUtils.mkDO(ruleData.getDestinations());
            updateSet.getDstVnicSet().addAddedMks(vnicRelStore.getAssociatedVnics(goMkDOs, vcMkDo));
            translationCache.addDstGOs(ruleMkDo, goMkDOs);
        }
    }
}
