/*
 * Applies edits to one firewall rule's fields to the translation cache and to that rule's update
 * set, dispatching each property change on its path. Source and destination edits update
 * grouping-object links and either add the resolved VNICs or flag that side for recompute.
 * Inversion edits flag recompute only when the value actually changes, and any-flag edits just
 * record the new value. All changes in one event share one update-set entry, so a recompute flag
 * set by an earlier change also affects later ones.
 */
package com.pelvanix.programs.security.handler;

import com.pelvanix.model.MkDOUtils;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.programs.security.container.RelationUpdateSet;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.storage.session.IReadSession;

import java.util.Map;
import java.util.Set;

public class RuleChangeFWTranslationHandler extends FWTranslationHandler {

	public RuleChangeFWTranslationHandler(IReadSession session, FirewallTranslationCache translationCache,
			ModelKeyDO mkDO) {
		super(session, translationCache, mkDO);
	}

	@Override
	protected void doRun(ModelKeyDO ruleMkDO, ChangeEvent changeEvent, FirewallTranslationCache translationCache,
			Map<ModelKeyDO, FWRuleVnicRelUpdateSet> out) {

		changeEvent.getChangeList().forEach(propertyChange -> {
			Set<ModelKeyDO> addedGOMkdos;
			Set<ModelKeyDO> deletedGOMkdos;

			// The entry is created even for property paths the switch does not match, so an event
			// with only unrelated changes still leaves an empty entry for the rule.
			FWRuleVnicRelUpdateSet updateSet = out.computeIfAbsent(ruleMkDO, key -> new FWRuleVnicRelUpdateSet());
			Boolean srcInv;
			Boolean dstInv;
			Boolean anySrc;
			Boolean anyDst;
			switch (propertyChange.getPropertyPath()) {
			case "sources":
				addedGOMkdos = MkDOUtils.mkDO(propertyChange.getAddedToCollectionList());
				deletedGOMkdos = MkDOUtils.mkDO(propertyChange.getDeletedFromCollectionList());
				// Any removal flags the source side for recompute. While that flag is set, the
				// added grouping objects are not resolved to VNICs, but the cache links below are
				// still updated.
				if (propertyChange.getDeletedFromCollectionCount() > 0) {
					logger.info("Setting for src recompute for fwr: {}", ruleMkDO);
					updateSet.setSrcRecompute(true);
				}
				logger.info("addedGOMkdos size: {}, deletedGOMkdos size: {}", addedGOMkdos.size(),
						deletedGOMkdos.size());

				if (!updateSet.isSrcRecompute()) {
					appendVnicsToRelUpdateSet(updateSet.getSrcVnicSet(), addedGOMkdos);
				}

				translationCache.addSrcGOs(ruleMkDO, addedGOMkdos);
				translationCache.removeSrcGOs(ruleMkDO, deletedGOMkdos);
				break;
			case "destinations":
				addedGOMkdos = MkDOUtils.mkDO(propertyChange.getAddedToCollectionList());
				deletedGOMkdos = MkDOUtils.mkDO(propertyChange.getDeletedFromCollectionList());
				// Mirrors the source case for the destination side.
				if (propertyChange.getDeletedFromCollectionCount() > 0) {
					logger.info("Setting for dst recompute for fwr: {}", ruleMkDO);
					updateSet.setDstRecompute(true);
				}
				logger.info("addedGOMkdos size: {}, deletedGOMkdos size: {}", addedGOMkdos.size(),
						deletedGOMkdos.size());

				if (!updateSet.isDstRecompute()) {
					appendVnicsToRelUpdateSet(updateSet.getDstVnicSet(), addedGOMkdos);
				}

				translationCache.addDstGOs(ruleMkDO, addedGOMkdos);
				translationCache.removeDstGOs(ruleMkDO, deletedGOMkdos);
				break;

			case "sourceInversion":
				// parseBoolean returns true only for the text true in any letter case, so a
				// missing or other value counts as false.
				srcInv = Boolean.parseBoolean(propertyChange.getNewValue());
				updateSet.setSrcInv(srcInv);
				// Recompute is flagged only on a real change. If the cache already marks the rule
				// inverted and the new value is true, only the update set is touched.
				if (srcInv != translationCache.isSrcInv(ruleMkDO)) {
					logger.info("Setting for src recompute for fwr: {}", ruleMkDO);
					updateSet.setSrcRecompute(true);
					if (srcInv) {
						translationCache.addAsSrcInv(ruleMkDO);
					} else {
						translationCache.removeAsSrcInv(ruleMkDO);
					}
				}
				break;
			case "destInversion":
				dstInv = Boolean.parseBoolean(propertyChange.getNewValue());
				updateSet.setDstInv(dstInv);
				if (dstInv != translationCache.isDstInv(ruleMkDO)) {
					logger.info("Setting for dst recompute for fwr: {}", ruleMkDO);
					updateSet.setDstRecompute(true);
					if (dstInv) {
						translationCache.addAsDstInv(ruleMkDO);
					} else {
						translationCache.removeAsDstInv(ruleMkDO);
					}
				}
				break;
			case "anySource":
				// Unlike inversion, an any-flag change never sets recompute; it only records the
				// value and updates the cache.
				anySrc = Boolean.parseBoolean(propertyChange.getNewValue());
				updateSet.setSrcAny(anySrc);
				if (anySrc) {
					translationCache.addAsSrcAny(ruleMkDO);
				} else {
					translationCache.removeAsSrcAny(ruleMkDO);
				}
				break;
			case "anyDestination":
				anyDst = Boolean.parseBoolean(propertyChange.getNewValue());
				updateSet.setDstAny(anyDst);
				if (anyDst) {
					translationCache.addAsDstAny(ruleMkDO);
				} else {
					translationCache.removeAsDstAny(ruleMkDO);
				}
				break;
			}
		});
	}

	/**
	 * Resolves the added grouping objects to VNICs under vcMkDo using a fresh relationship store,
	 * and records them as added members of the given side.
	 */
	private void appendVnicsToRelUpdateSet(RelationUpdateSet relationUpdateSet, Set<ModelKeyDO> addedGOMkdos) {
		GOVnicRelationshipStore goVnicStore = new GOVnicRelationshipStore(session.getConfigStore());
		Set<ModelKeyDO> addedVnicMkdos = goVnicStore.getAssociatedVnics(addedGOMkdos, vcMkDo);
		logger.info("addedVnicMkdos size: {}", addedVnicMkdos.size());
		relationUpdateSet.addAddedMks(addedVnicMkdos);
	}

}
