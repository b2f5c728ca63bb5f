/*
 * Works out which vnics one firewall rule's source or destination side now covers, and records the
 * change per vnic. The new set comes from the translation cache's any/inverse flags and group
 * keys. The old set comes from the association builder as it is on entry. Every old vnic is first
 * marked as having lost the rule, and every new vnic is then marked as having gained it. The
 * caller's out map collects these marks across calls. Last, the builder is overwritten with the
 * new state.
 */
package com.pelvanix.programs.security;

import com.pelvanix.model.protobufs.FirewallRuleVnicAssociation;
import com.pelvanix.model.protobufs.ModelKeyDO;
import com.pelvanix.programs.security.cache.FirewallTranslationCache;
import com.pelvanix.programs.security.container.VnicFWUpdateSet;
import com.pelvanix.programs.security.store.FWRuleVnicRelationshipStore;
import com.pelvanix.programs.security.store.GOVnicRelationshipStore;
import com.pelvanix.storage.session.ISession;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Using Cache to do the translation and compute the VnicSet added and deleted
 *
 */
public class CacheBasedRuleMembershipComputationProgram {
    private final ISession session;
    private final FirewallTranslationCache translationCache;
    /**
     * Gives the vnic set for a side flagged as "any". It is read both for the new set and for the
     * old set when the builder's stored flag is set.
     */
    private FWRuleVnicRelationshipStore fwVnicStore;
    /**
     * Passed with the group keys to every group-to-vnic lookup.
     */
    private ModelKeyDO vcMkDo;

    public CacheBasedRuleMembershipComputationProgram(ISession session, FirewallTranslationCache translationCache,FWRuleVnicRelationshipStore fwVnicStore, ModelKeyDO vcMkDo) {
        this.session = session;
        this.translationCache = translationCache;
        this.fwVnicStore = fwVnicStore;
        this.vcMkDo = vcMkDo;
    }

    /**
     * The builder must still hold the previous source state when this is called, because it is
     * read as the old set and then replaced.
     */
    public void computeSrcMembership(ModelKeyDO ruleMkDO, FirewallRuleVnicAssociation.Builder ruleVnicAsso,
        Map<ModelKeyDO, VnicFWUpdateSet> out) {
        boolean isAny = this.translationCache.isSrcAny(ruleMkDO);
        boolean isInv = this.translationCache.isSrcInv(ruleMkDO);
        Set<ModelKeyDO> goMkDos = this.translationCache.getSrcGOs(ruleMkDO);

        Set<ModelKeyDO> vnicMkDos = new HashSet<>();
        if (isAny) {
            vnicMkDos.addAll(fwVnicStore.getVnicsForAny());
        } else {
            // Built on each call from the session's config store; no instance of it is shared
            // between calls.
            GOVnicRelationshipStore vniRel = new GOVnicRelationshipStore(session.getConfigStore());
            vnicMkDos.addAll(vniRel.getAssociatedVnics(goMkDos,vcMkDo));
        }
        //previous vnicSet
        Set<ModelKeyDO> previousVnicSet = new HashSet<>();
        // An unset flag counts as false. The old set is then the union of the plain and inverse
        // lists, since the rule may have been stored under either.
        if (ruleVnicAsso.hasSrcAny() && ruleVnicAsso.getSrcAny()) {
            previousVnicSet.addAll(fwVnicStore.getVnicsForAny());
        } else {
            previousVnicSet.addAll(ruleVnicAsso.getSrcVnicList());
            previousVnicSet.addAll(ruleVnicAsso.getSrcInvVnicList());
        }

        // deleted rules
        forEachVnic(previousVnicSet, out, updateSet -> {
            // The deletion is marked in both the plain and inverse sets because the old set does
            // not record which list a vnic came from.
            updateSet.getSrcRuleSet().addDeletedMk(ruleMkDO);
            updateSet.getSrcInvRuleSet().addDeletedMk(ruleMkDO);
        });

        // added rules
        forEachVnic(vnicMkDos, out, updateSet -> {
            if (isInv) {
                updateSet.getSrcInvRuleSet().addAddedMk(ruleMkDO);
                // This cancels the deletion marked just above for vnics that are still covered.
                // For old {A,B} and new {B,C}, A keeps its deletion, B is added with no deletion,
                // and C is added. If the rule switched between plain and inverse, B's deletion
                // stays in the other set.
                updateSet.getSrcInvRuleSet().removeDeletedMk(ruleMkDO);
            } else {
                updateSet.getSrcRuleSet().addAddedMk(ruleMkDO);
                updateSet.getSrcRuleSet().removeDeletedMk(ruleMkDO);
            }
        });

        // With "any", both lists are left empty and the flag stands for the vnic set, which is
        // re-read from the store when next needed.
        if (isAny) {
            ruleVnicAsso.setSrcAny(true);
            ruleVnicAsso.clearSrcVnic();
            ruleVnicAsso.clearSrcInvVnic();
        } else {
            ruleVnicAsso.setSrcAny(false);
            ruleVnicAsso.clearSrcVnic();
            ruleVnicAsso.clearSrcInvVnic();
            if (isInv) {
                ruleVnicAsso.addAllSrcInvVnic(vnicMkDos);
            } else {
                ruleVnicAsso.addAllSrcVnic(vnicMkDos);
            }
        }

    }

    /**
     * Same steps as the source side, but on the destination flags, group keys, builder fields and
     * update sets.
     */
    public void computeDstMembership(ModelKeyDO ruleMkDO, FirewallRuleVnicAssociation.Builder ruleVnicAsso,
        Map<ModelKeyDO, VnicFWUpdateSet> out) {
        boolean isAny = this.translationCache.isDstAny(ruleMkDO);
        boolean isInv = this.translationCache.isDstInv(ruleMkDO);
        Set<ModelKeyDO> goMkDos = this.translationCache.getDstGOs(ruleMkDO);

        Set<ModelKeyDO> vnicMkDos = new HashSet<>();
        if (isAny) {
            vnicMkDos.addAll(fwVnicStore.getVnicsForAny());
        } else {
            GOVnicRelationshipStore vniRel = new GOVnicRelationshipStore(session.getConfigStore());
            vnicMkDos.addAll(vniRel.getAssociatedVnics(goMkDos,vcMkDo));
        }

        // previous vnics
        Set<ModelKeyDO> previousVnicSet = new HashSet<>();
        if (ruleVnicAsso.hasDstAny() && ruleVnicAsso.getDstAny()) {
            previousVnicSet.addAll(fwVnicStore.getVnicsForAny());
        } else {
            previousVnicSet.addAll(ruleVnicAsso.getDstVnicList());
            previousVnicSet.addAll(ruleVnicAsso.getDstInvVnicList());
        }

        // deleted rules
        forEachVnic(previousVnicSet, out, updateSet -> {
            updateSet.getDstRuleSet().addDeletedMk(ruleMkDO);
            updateSet.getDstInvRuleSet().addDeletedMk(ruleMkDO);
        });

        // added rules
        forEachVnic(vnicMkDos, out, updateSet -> {
            if (isInv) {
                updateSet.getDstInvRuleSet().addAddedMk(ruleMkDO);
                updateSet.getDstInvRuleSet().removeDeletedMk(ruleMkDO);
            } else {
                updateSet.getDstRuleSet().addAddedMk(ruleMkDO);
                updateSet.getDstRuleSet().removeDeletedMk(ruleMkDO);
            }
        });

        if (isAny) {
            ruleVnicAsso.setDstAny(true);
            ruleVnicAsso.clearDstVnic();
            ruleVnicAsso.clearDstInvVnic();
        } else {
            ruleVnicAsso.setDstAny(false);
            ruleVnicAsso.clearDstVnic();
            ruleVnicAsso.clearDstInvVnic();
            if (isInv) {
                ruleVnicAsso.addAllDstInvVnic(vnicMkDos);
            } else {
                ruleVnicAsso.addAllDstVnic(vnicMkDos);
            }
        }

    }

    private void forEachVnic(Collection<ModelKeyDO> vnicMkDos, Map<ModelKeyDO, VnicFWUpdateSet> out,
        Consumer<VnicFWUpdateSet> consumer) {
        vnicMkDos.forEach(vnicMkDo -> {
            // Each vnic gets an entry on first use, even when the consumer is null. Later calls
            // for the same vnic reuse that entry.
            VnicFWUpdateSet vnicFWUpdateSet = out.computeIfAbsent(vnicMkDo, key -> new VnicFWUpdateSet());
            if (consumer != null) {
                consumer.accept(vnicFWUpdateSet);
            }
        });
    }
}
