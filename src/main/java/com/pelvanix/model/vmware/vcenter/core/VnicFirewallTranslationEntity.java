/*
 * Indexes firewall rules against one vnic. It keeps separate reference sets for rules matching the
 * vnic as source or destination, for inverted matches, and for rules split by whether their
 * applied-to scope is any or specific. Every set starts empty and is returned live, and nothing
 * here keeps the split sets in step with srcRules or dstRules, so any overlap between them holds
 * only as far as whoever fills the sets maintains it.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical vnic firewall translation entity as the programs store it in the config store.
 */
public class VnicFirewallTranslationEntity extends BaseDataEntity {
    /**
     * Unlike the other sets, not split into source and destination.
     */
    private Set<Reference> appliedToNotAny = new HashSet<>();
    /**
     * Inverted matches are stored apart from dstRules, so a rule can appear in either set or in
     * both.
     */
    private Set<Reference> dstInvertedRules = new HashSet<>();
    /**
     * Kept apart from dstRulesAppliedToAny and dstRulesAppliedToNotAny; the class does not derive
     * any of these from the others.
     */
    private Set<Reference> dstRules = new HashSet<>();
    private Set<Reference> dstRulesAppliedToAny = new HashSet<>();
    private Set<Reference> dstRulesAppliedToNotAny = new HashSet<>();
    /**
     * A HashSet, so a rule reference added twice appears once, judged by Reference equality.
     */
    private Set<Reference> srcInvertedRules = new HashSet<>();
    private Set<Reference> srcRules = new HashSet<>();
    private Set<Reference> srcRulesAppliedToAny = new HashSet<>();
    private Set<Reference> srcRulesAppliedToNotAny = new HashSet<>();
    /**
     * The only field that is not a set: the reference to the vnic these rule sets describe, null
     * until set.
     */
    private Reference vnic;

    public Set<Reference> getAppliedToNotAny() {
        return appliedToNotAny;
    }

    public void setAppliedToNotAny(Set<Reference> appliedToNotAny) {
        this.appliedToNotAny = appliedToNotAny;
    }

    public Set<Reference> getDstInvertedRules() {
        return dstInvertedRules;
    }

    public void setDstInvertedRules(Set<Reference> dstInvertedRules) {
        this.dstInvertedRules = dstInvertedRules;
    }

    public Set<Reference> getDstRules() {
        return dstRules;
    }

    public void setDstRules(Set<Reference> dstRules) {
        this.dstRules = dstRules;
    }

    public Set<Reference> getDstRulesAppliedToAny() {
        return dstRulesAppliedToAny;
    }

    public void setDstRulesAppliedToAny(Set<Reference> dstRulesAppliedToAny) {
        this.dstRulesAppliedToAny = dstRulesAppliedToAny;
    }

    public Set<Reference> getDstRulesAppliedToNotAny() {
        return dstRulesAppliedToNotAny;
    }

    public void setDstRulesAppliedToNotAny(Set<Reference> dstRulesAppliedToNotAny) {
        this.dstRulesAppliedToNotAny = dstRulesAppliedToNotAny;
    }

    public Set<Reference> getSrcInvertedRules() {
        return srcInvertedRules;
    }

    public void setSrcInvertedRules(Set<Reference> srcInvertedRules) {
        this.srcInvertedRules = srcInvertedRules;
    }

    public Set<Reference> getSrcRules() {
        return srcRules;
    }

    public void setSrcRules(Set<Reference> srcRules) {
        this.srcRules = srcRules;
    }

    public Set<Reference> getSrcRulesAppliedToAny() {
        return srcRulesAppliedToAny;
    }

    public void setSrcRulesAppliedToAny(Set<Reference> srcRulesAppliedToAny) {
        this.srcRulesAppliedToAny = srcRulesAppliedToAny;
    }

    public Set<Reference> getSrcRulesAppliedToNotAny() {
        return srcRulesAppliedToNotAny;
    }

    public void setSrcRulesAppliedToNotAny(Set<Reference> srcRulesAppliedToNotAny) {
        this.srcRulesAppliedToNotAny = srcRulesAppliedToNotAny;
    }

    public Reference getVnic() {
        return vnic;
    }

    public void setVnic(Reference vnic) {
        this.vnic = vnic;
    }
}
