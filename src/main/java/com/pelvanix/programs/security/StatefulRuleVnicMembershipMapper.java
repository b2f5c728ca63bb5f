/*
 * Turns pending per-rule vnic changes into per-vnic lists of rules to add or delete, and remembers
 * each rule's new vnic association until it is written. map() drains updateSetMap one rule at a
 * time. For each rule it builds a fresh association, from the stored one or from empty when
 * resetVnics is set, then routes the rule through the delete, recompute or incremental helpers,
 * which all write into one shared result map keyed by vnic. The associations queue in the two
 * pending collections, and commitState() must follow map() to persist and clear them.
 */
package com.pelvanix.programs.security;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.protobufs.FirewallRuleVnicAssociation;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.FWRuleVnicRelUpdateSet;
import com.pelvanix.programs.security.container.SrcDst;
import com.pelvanix.programs.security.container.VnicFWUpdateSet;
import com.pelvanix.programs.security.store.FWRuleVnicRelationshipStore;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Maps the per-rule vnic update sets to per-vnic firewall update sets and keeps
 * the resulting rule-vnic association of each rule, to be stored or deleted
 * when {@link #commitState()} is called.
 * </p>
 *
 * <p>
 * When resetVnics is set, the stored association is not used as a base; instead
 * every vnic present in the stored association but missing from the newly
 * computed one gets the rule added to its deletion set.
 * </p>
 */
public class StatefulRuleVnicMembershipMapper {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private final ISession session;
	private final FirewallTranslationCache translationCache;
	/**
	 * Scope key passed with every rule to the relationship store, both when associations are read
	 * in map() and when they are stored or deleted in commitState().
	 */
	private ModelKeyDO vcMkDo;
	/**
	 * Owned by the caller but emptied by map(), which removes each entry once it is processed.
	 */
	private final Map<ModelKeyDO, FWRuleVnicRelUpdateSet> updateSetMap;
	private final boolean resetVnics;
	/**
	 * Filled by map() and emptied by commitState() only after every store succeeds; rules whose
	 * association is removed.
	 */
	private Set<ModelKeyDO> ruleStatesTobeDeleted = new HashSet<>();
	/**
	 * Filled by map() with the rebuilt association of each rule that is not deleted; a later map()
	 * run for the same rule overwrites its entry.
	 */
	private Map<ModelKeyDO, FirewallRuleVnicAssociation> ruleStatesTobeStored = new HashMap<>();

	public StatefulRuleVnicMembershipMapper(ISession session,
											FirewallTranslationCache translationCache, ModelKeyDO vcMkDo,
											Map<ModelKeyDO, FWRuleVnicRelUpdateSet> updateSetMap,
											boolean resetVnics) {
		this.session = session;
		this.translationCache = translationCache;
		this.vcMkDo = vcMkDo;
		this.updateSetMap = updateSetMap;
		this.resetVnics = resetVnics;
	}


	/**
	 * Returns one VnicFWUpdateSet per touched vnic, holding add and delete entries from all rules
	 * in the batch; a vnic touched by several rules gets one shared entry.
	 */
	public Map<ModelKeyDO, VnicFWUpdateSet> map() {

		Map<ModelKeyDO, VnicFWUpdateSet> ret = new HashMap<>();
		FWRuleVnicRelationshipStore fwVnicStore = new FWRuleVnicRelationshipStore(session);

		CacheBasedRuleMembershipComputationProgram ruleMemGen =
			new CacheBasedRuleMembershipComputationProgram(session, translationCache, fwVnicStore, vcMkDo);

		Iterator<Map.Entry<ModelKeyDO, FWRuleVnicRelUpdateSet>> ruleIterator = updateSetMap.entrySet().iterator();

		while (ruleIterator.hasNext()) {
			Map.Entry<ModelKeyDO, FWRuleVnicRelUpdateSet> ruleUpdateMapEntry = ruleIterator.next();
			ModelKeyDO ruleMkDO = ruleUpdateMapEntry.getKey();
			FWRuleVnicRelUpdateSet ruleVnicUpdateSet = ruleUpdateMapEntry.getValue();

			boolean deleteAssociation = false;

			boolean isSrcInv = translationCache.isSrcInv(ruleMkDO);
			boolean isDestInv = translationCache.isDstInv(ruleMkDO);

			// The stored association serves as the merge base and, under resetVnics, as the old
			// state to diff against.
			FirewallRuleVnicAssociation storedVnicAsso = fwVnicStore.getOrCreateAssoObj(ruleMkDO, vcMkDo);

			FirewallRuleVnicAssociation.Builder ruleVnicAsso = FirewallRuleVnicAssociation.newBuilder();
			if (!resetVnics) {
				ruleVnicAsso = ruleVnicAsso.mergeFrom(storedVnicAsso);
			}

			// Under resetVnics the builder is empty, so this call only emits deletions for vnics
			// covered by any; populateDiffForReset then emits them for every stored vnic, since
			// the new lists are all empty.
			if (ruleVnicUpdateSet.isDeleted()) {

				deleteRuleFromVnics(ruleMkDO, ruleVnicAsso, ret, fwVnicStore);
				deleteAssociation = true;

			} else {

				if (ruleVnicUpdateSet.isSrcRecompute()) {
					// source needs a full recompute of its membership
					ruleMemGen.computeSrcMembership(ruleMkDO, ruleVnicAsso, ret);
				} else {
					// the src and all updates are fine for this rule, so process it.
					processVnicAsso(fwVnicStore, ruleMkDO, ruleVnicUpdateSet, ruleVnicAsso, SrcDst.src, isSrcInv, ret);
				}
				if (ruleVnicUpdateSet.isDstRecompute()) {
					// destination needs a full recompute of its membership
					ruleMemGen.computeDstMembership(ruleMkDO, ruleVnicAsso, ret);
				} else {
					// the dest and all updates are fine for this rule, so process it.
					processVnicAsso(fwVnicStore, ruleMkDO, ruleVnicUpdateSet, ruleVnicAsso, SrcDst.dst, isDestInv, ret);
				}
			}

			// Runs after the builder is complete, so vnics dropped by any path (delete, recompute
			// or incremental) get a deletion entry.
			if (resetVnics) {
				populateDiffForReset(fwVnicStore, storedVnicAsso, ruleVnicAsso.build(), ruleMkDO, ret);
			}

			if (deleteAssociation) {
				ruleStatesTobeDeleted.add(ruleMkDO);
			} else {
				ruleStatesTobeStored.put(ruleMkDO, ruleVnicAsso.build());
			}

			// Removing as it goes means that if a later rule throws, the rules already handled are
			// gone from the caller's map while their pending state stays queued.
			ruleIterator.remove();
		}
		return ret;
	}

	/**
	 * Issues every delete and every store before waiting on either, then waits on the deletes
	 * first. Nothing is cleared unless all stores succeed.
	 */
	public void commitState() {

		logger.info("ruleStatesTobeDeleted size {}, ruleStatesTobeStored size {}",
				ruleStatesTobeDeleted.size(), ruleStatesTobeStored.size());

		FWRuleVnicRelationshipStore fwVnicStore = new FWRuleVnicRelationshipStore(session);
		List<ListenableFuture<?>> deleteAssoFutures = new ArrayList<>();
		List<ListenableFuture<?>> storeAssoFutures = new ArrayList<>();

		ruleStatesTobeDeleted.forEach(ruleMkdo -> {
			deleteAssoFutures.add(fwVnicStore.deleteAsso(ruleMkdo, vcMkDo));
		});

		ruleStatesTobeStored.forEach((ruleMkdo, state) -> {
			storeAssoFutures.add(fwVnicStore.storeAsso(ruleMkdo, vcMkDo, state));
		});

		try {
			// A failed delete is only logged, so the stores still run and the rule stays in the
			// pending set until a later successful commit clears it.
			Futures.allAsList(deleteAssoFutures).get();
		} catch (Exception e) {
			logger.warn("Ignoring exception while deleting firewall-rule-associations for vc: " + vcMkDo, e);
		}

		try {
			Futures.allAsList(storeAssoFutures).get();
		} catch (Exception e) {
			logger.error("Error while storing firewall-rule-associations for vc: " + vcMkDo, e);
			// The checked exception from get() is rethrown unchecked, skipping the clears below so
			// the pending state survives for another commit.
			throw Throwables.propagate(e);
		}

		ruleStatesTobeDeleted.clear();
		ruleStatesTobeStored.clear();
	}


    /**
     * Example: stored src vnics {A,B} and new src vnics {B} give srcDiff {A}, so A gets the rule
     * in its src delete set. Each of the four explicit lists is diffed on its own.
     */
    private void populateDiffForReset(FWRuleVnicRelationshipStore fwVnicStore,
									  FirewallRuleVnicAssociation storedVnicAsso,
									  FirewallRuleVnicAssociation ruleVnicAsso,
									  ModelKeyDO ruleMkDO,
									  Map<ModelKeyDO, VnicFWUpdateSet> ret) {

		Set<ModelKeyDO> srcDiff = Sets.difference(Sets.newHashSet(storedVnicAsso.getSrcVnicList()),
				Sets.newHashSet(ruleVnicAsso.getSrcVnicList()));
		forEachVnic(srcDiff, ret, vnicFWUpdateSet -> vnicFWUpdateSet.getSrcRuleSet().addDeletedMk(ruleMkDO));

		Set<ModelKeyDO> srcInvDiff = Sets.difference(Sets.newHashSet(storedVnicAsso.getSrcInvVnicList()),
				Sets.newHashSet(ruleVnicAsso.getSrcInvVnicList()));
		forEachVnic(srcInvDiff, ret, vnicFWUpdateSet -> vnicFWUpdateSet.getSrcInvRuleSet().addDeletedMk(ruleMkDO));

		Set<ModelKeyDO> dstDiff = Sets.difference(Sets.newHashSet(storedVnicAsso.getDstVnicList()),
				Sets.newHashSet(ruleVnicAsso.getDstVnicList()));
		forEachVnic(dstDiff, ret, vnicFWUpdateSet -> vnicFWUpdateSet.getDstRuleSet().addDeletedMk(ruleMkDO));

		Set<ModelKeyDO> dstInvDiff = Sets.difference(Sets.newHashSet(storedVnicAsso.getDstInvVnicList()),
				Sets.newHashSet(ruleVnicAsso.getDstInvVnicList()));
		forEachVnic(dstInvDiff, ret, vnicFWUpdateSet -> vnicFWUpdateSet.getDstInvRuleSet().addDeletedMk(ruleMkDO));

		// When any was true before and is false now, the stored lists do not name the covered
		// vnics, so every vnic the store currently returns for any, except those now listed
		// explicitly, gets a deletion.
		if (storedVnicAsso.getSrcAny() && !ruleVnicAsso.getSrcAny()) {
			Set<ModelKeyDO> srcAnyDiff = Sets.difference(fwVnicStore.getVnicsForAny(),
					Sets.newHashSet(ruleVnicAsso.getSrcVnicList()));
			forEachVnic(srcAnyDiff, ret, vnicFWUpdateSet -> vnicFWUpdateSet.getSrcRuleSet().addDeletedMk(ruleMkDO));
		}

		if (storedVnicAsso.getDstAny() && !ruleVnicAsso.getDstAny()) {
			Set<ModelKeyDO> dstAnyDiff = Sets.difference(fwVnicStore.getVnicsForAny(),
					Sets.newHashSet(ruleVnicAsso.getDstVnicList()));
			forEachVnic(dstAnyDiff, ret, vnicFWUpdateSet -> vnicFWUpdateSet.getDstRuleSet().addDeletedMk(ruleMkDO));
		}
	}

	/**
	 * Handles one side. If the any flag changed and is now true, inverted entries are dropped and
	 * the rule goes to every any vnic. If it is now false, the rule is deleted from every any vnic
	 * and the added vnics are applied. With no change, only the added vnics are applied.
	 */
	private void processVnicAsso(FWRuleVnicRelationshipStore fwVnicStore, ModelKeyDO ruleMkDO,
								 FWRuleVnicRelUpdateSet ruleVnicUpdateSet,
								 FirewallRuleVnicAssociation.Builder ruleVnicAsso,
			 					 SrcDst srcDst, boolean isInv, Map<ModelKeyDO, VnicFWUpdateSet> ret) {
		if (ruleVnicUpdateSet.anyIsSet(srcDst)) {
			if (ruleVnicUpdateSet.isAny(srcDst)) {
				// any became true: delete the rule from all inverted vnics
				deleteRuleFromVnicInversion(ruleMkDO, ruleVnicAsso, srcDst, ret);
				// here change the 'Any' to true.
				addRuleToAllVnics(ruleMkDO, fwVnicStore, ruleVnicAsso, srcDst, ret);
			} else {
				// any became false: delete the rule from all vnics,
				// then go through the updateSet
				deleteRuleFromAllVnic(ruleMkDO, fwVnicStore, ruleVnicAsso, srcDst, ret);
				// Runs after the bulk delete, so the removeDeletedMk in addRuleToUpdateSet cancels
				// that delete for each newly added vnic. Example: vnic V added leaves V with an
				// add entry and no delete entry.
				addRuleToUpdateSet(ruleVnicUpdateSet, ruleMkDO, ruleVnicAsso, isInv, srcDst, ret);
			}
		} else {
			// in this case we don't need to do anything special
			// just work through the sets to modify the vnic sets
			addRuleToUpdateSet(ruleVnicUpdateSet, ruleMkDO, ruleVnicAsso, isInv, srcDst, ret);
		}
	}

	/**
	 * Reads only the added MKs of this side and writes them to the inverted or plain rule set and
	 * association list, chosen by isInv.
	 */
	private void addRuleToUpdateSet(FWRuleVnicRelUpdateSet ruleVnicUpdateSet, ModelKeyDO ruleMkDO,
									FirewallRuleVnicAssociation.Builder ruleVnicAsso, boolean isInv, SrcDst srcDst,
									Map<ModelKeyDO, VnicFWUpdateSet> ret) {

		Set<ModelKeyDO> addedVnicMKs = ruleVnicUpdateSet.getVnicSet(srcDst).getAddedMKs();
		if (isInv) {
			forEachVnic(addedVnicMKs, ret, vnicRuleSet -> {
				vnicRuleSet.getInvRuleSet(srcDst).addAddedMk(ruleMkDO);
				// Clears any deletion queued for this vnic earlier in the run, so an add wins over
				// a delete.
				vnicRuleSet.getInvRuleSet(srcDst).removeDeletedMk(ruleMkDO);
			});
			if (srcDst.equals(SrcDst.src)) {
				ruleVnicAsso.addAllSrcInvVnic(addedVnicMKs);
			} else {
				ruleVnicAsso.addAllDstInvVnic(addedVnicMKs);
			}
		} else {
				forEachVnic(addedVnicMKs, ret, vnicRuleSet -> {
					vnicRuleSet.getRuleSet(srcDst).addAddedMk(ruleMkDO);
					vnicRuleSet.getRuleSet(srcDst).removeDeletedMk(ruleMkDO);
				});
			if (srcDst.equals(SrcDst.src)) {
				ruleVnicAsso.addAllSrcVnic(addedVnicMKs);
			} else {
				ruleVnicAsso.addAllDstVnic(addedVnicMKs);
			}
		}
	}

	/**
	 * Only the plain rule set gets deletions; the association's explicit vnic lists are left as
	 * they are and only the any flag is cleared.
	 */
	private void deleteRuleFromAllVnic(ModelKeyDO ruleMkDO, FWRuleVnicRelationshipStore fwVnicStore,
									   FirewallRuleVnicAssociation.Builder ruleVnicAsso, SrcDst srcDst,
									   Map<ModelKeyDO, VnicFWUpdateSet> ret) {
		// collect all vnics covered by 'any' and delete the rule from them
		Set<ModelKeyDO> allVnicMkDos = fwVnicStore.getVnicsForAny();
		forEachVnic(allVnicMkDos, ret, vnicUpdateSet -> vnicUpdateSet.getRuleSet(srcDst).addDeletedMk(ruleMkDO));
		if (srcDst.equals(SrcDst.src)) {
			ruleVnicAsso.setSrcAny(false);
		} else {
			ruleVnicAsso.setDstAny(false);
		}
	}

	/**
	 * Marks the rule deleted in the inverted set of each vnic listed as inverted for this side,
	 * then empties that list.
	 */
	private void deleteRuleFromVnicInversion(ModelKeyDO ruleMkDO, FirewallRuleVnicAssociation.Builder ruleVnicAsso,
											 SrcDst srcDst, Map<ModelKeyDO, VnicFWUpdateSet> ret) {
		forEachVnic(getInvVnics(ruleVnicAsso, srcDst), ret, vnicUpdateSet -> vnicUpdateSet.getInvRuleSet(srcDst).addDeletedMk(ruleMkDO));
		if (srcDst.equals(SrcDst.src)) {
			ruleVnicAsso.clearSrcInvVnic();
		} else {
			ruleVnicAsso.clearDstInvVnic();
		}
	}

	private Collection<ModelKeyDO> getInvVnics(FirewallRuleVnicAssociation.Builder ruleVnicAsso, SrcDst srcDst) {
		return srcDst.equals(SrcDst.src) ? ruleVnicAsso.getSrcInvVnicList() : ruleVnicAsso.getDstInvVnicList();
	}

	/**
	 * Every vnic the store returns for any gets the rule added. The explicit and inverted lists
	 * are dropped because any now covers every vnic.
	 */
	private void addRuleToAllVnics(ModelKeyDO ruleMkDO, FWRuleVnicRelationshipStore fwVnicStore,
									FirewallRuleVnicAssociation.Builder ruleVnicAsso, SrcDst srcDst,
									Map<ModelKeyDO, VnicFWUpdateSet> ret) {
		forEachVnic(fwVnicStore.getVnicsForAny(), ret, vnicRuleSet -> {
			vnicRuleSet.getRuleSet(srcDst).addAddedMk(ruleMkDO);
			vnicRuleSet.getRuleSet(srcDst).removeDeletedMk(ruleMkDO);
		});
		if (srcDst.equals(SrcDst.src)) {
			ruleVnicAsso.clearSrcVnic();
			ruleVnicAsso.clearSrcInvVnic();
			ruleVnicAsso.setSrcAny(true);
		} else {
			ruleVnicAsso.clearDstVnic();
			ruleVnicAsso.clearDstInvVnic();
			ruleVnicAsso.setDstAny(true);
		}
	}

	/**
	 * For each side, the any flag, when set, replaces the explicit list with every vnic the store
	 * returns for any. The inverted lists are always used as stored.
	 */
	private void deleteRuleFromVnics(ModelKeyDO ruleMkDO, FirewallRuleVnicAssociation.Builder vnicAssociation,
									 Map<ModelKeyDO, VnicFWUpdateSet> ret, FWRuleVnicRelationshipStore fwVnicStore) {

		Collection<ModelKeyDO> sourceVnicList;
		if (vnicAssociation.getSrcAny()) {
			// 'any' covers all vnics, so delete the rule from all of them
			sourceVnicList = fwVnicStore.getVnicsForAny();
		} else {
			sourceVnicList = vnicAssociation.getSrcVnicList();
		}
		forEachVnic(sourceVnicList, ret, vnicUpdateSet -> vnicUpdateSet.getSrcRuleSet().addDeletedMk(ruleMkDO));
		forEachVnic(vnicAssociation.getSrcInvVnicList(), ret, vnicUpdateSet -> vnicUpdateSet.getSrcInvRuleSet().addDeletedMk(ruleMkDO));

		Collection<ModelKeyDO> destinationVnicList;
		if (vnicAssociation.getDstAny()) {
			// 'any' covers all vnics, so delete the rule from all of them
			destinationVnicList = fwVnicStore.getVnicsForAny();
		} else {
			destinationVnicList = vnicAssociation.getDstVnicList();
		}
		forEachVnic(destinationVnicList, ret, vnicUpdateSet -> vnicUpdateSet.getDstRuleSet().addDeletedMk(ruleMkDO));
		forEachVnic(vnicAssociation.getDstInvVnicList(), ret, vnicUpdateSet -> vnicUpdateSet.getDstInvRuleSet().addDeletedMk(ruleMkDO));

	}

    /**
     * Creates the vnic's entry in out even when consumer is null, so a listed vnic always appears
     * in the result.
     */
    private void forEachVnic(Collection<ModelKeyDO> vnicMkDos, Map<ModelKeyDO, VnicFWUpdateSet> out, Consumer<VnicFWUpdateSet> consumer) {
		vnicMkDos.forEach(vnicMkDo -> {
			VnicFWUpdateSet vnicFWUpdateSet = out.computeIfAbsent(vnicMkDo, T -> new VnicFWUpdateSet());
			if (consumer != null) {
				consumer.accept(vnicFWUpdateSet);
			}
		});
    }


}
