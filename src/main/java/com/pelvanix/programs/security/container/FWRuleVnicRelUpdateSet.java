/*
 * Collects the pending changes for one firewall rule: a relation set of vnic keys for each side,
 * tri-state any/inv flags where null means no change was recorded, and recompute/deleted booleans.
 * Methods that take a SrcDst pick the source member for src and the destination member otherwise.
 * merge folds a second update set into the first so that several events for the same rule end up
 * as one entry. isUpdated decides whether the entry carries anything to apply.
 */
package com.pelvanix.programs.security.container;

/**
 * This class is a container for vnic to rule relationships.
 * Additionally it also carries flags used for recomputing rules.
 */
public class FWRuleVnicRelUpdateSet {

    /**
     * A non-null value, true or false, marks a recorded change: it makes srcAnyIsSet or
     * dstAnyIsSet true and overrides the older value during merge.
     */
    private Boolean srcAny = null;
    private Boolean dstAny = null;
    private Boolean srcInv = null;
    private Boolean dstInv = null;

    private RelationUpdateSet srcVnicSet = new RelationUpdateSet();
    private RelationUpdateSet dstVnicSet = new RelationUpdateSet();

    /**
     * Once true, these stay true, because merge ORs them and nothing here resets them except the
     * setters.
     */
    private boolean srcRecompute = false;
    private boolean dstRecompute = false;
    private boolean deleted = false;

    public RelationUpdateSet getSrcVnicSet() {
        return srcVnicSet;
    }

    public RelationUpdateSet getDstVnicSet() {
        return dstVnicSet;
    }

    public Boolean getSrcAny() {
        return srcAny;
    }

    public void setSrcAny(Boolean srcAny) {
        this.srcAny = srcAny;
    }

    public Boolean getDstAny() {
        return dstAny;
    }

    public void setDstAny(Boolean dstAny) {
        this.dstAny = dstAny;
    }

    /**
     * Returns null when the chosen flag is unset, so check invIsSet first if a definite value is
     * needed.
     */
    public Boolean getInv(SrcDst srcDst) {
        return srcDst.equals(SrcDst.src) ? getSrcInv() : getDstInv();
    }

    public Boolean getSrcInv() {
        return srcInv;
    }

    public void setSrcInv(Boolean srcInv) {
        this.srcInv = srcInv;
    }

    public Boolean getDstInv() {
        return dstInv;
    }

    public void setDstInv(Boolean dstInv) {
        this.dstInv = dstInv;
    }

    public void setSrcRecompute(boolean srcRecompute) {
        this.srcRecompute = srcRecompute;
    }

    public boolean isSrcRecompute() {
        return srcRecompute;
    }

    public boolean isDstRecompute() {
        return dstRecompute;
    }

    public void setDstRecompute(boolean dstRecompute) {
        this.dstRecompute = dstRecompute;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean srcAnyIsSet() {
        return srcAny != null;
    }

    public boolean dstAnyIsSet() {
        return dstAny != null;
    }

    public boolean anyIsSet(SrcDst srcDst) {
        return srcDst.equals(SrcDst.src) ? srcAnyIsSet() : dstAnyIsSet();
    }

    public boolean invIsSet(SrcDst srcDst) {
        return srcDst.equals(SrcDst.src) ? srcInvIsSet() : dstInvIsSet();
    }

    public boolean srcInvIsSet() {
        return srcInv != null;
    }

    public boolean dstInvIsSet() {
        return dstInv != null;
    }

    public RelationUpdateSet getVnicSet(SrcDst srcDst) {
        return srcDst.equals(SrcDst.src) ? getSrcVnicSet() : getDstVnicSet();
    }

    /**
     * The chosen Boolean is unboxed to the primitive return type, so the flag must be set
     * (anyIsSet) before this is called; a null flag throws NullPointerException.
     */
    public boolean isAny(SrcDst srcDst) {
        return srcDst.equals(SrcDst.src) ? getSrcAny() : getDstAny();
    }

    /**
     * It checks if the rule is modified.
     *
     * @return true if the rule is modified else false
     */
    public boolean isUpdated() {
        // Only the any flags count here, not the inv flags; each size check first maps the whole
        // key set back to model keys.
        boolean ret = false;
        ret = ret || srcVnicSet.getAddedMKs().size() > 0;
        ret = ret || srcVnicSet.getDeletedMKs().size() > 0;
        ret = ret || dstVnicSet.getAddedMKs().size() > 0;
        ret = ret || dstVnicSet.getDeletedMKs().size() > 0;
        ret = ret || srcAnyIsSet();
        ret = ret || dstAnyIsSet();
        ret = ret || isSrcRecompute();
        ret = ret || isDstRecompute();
        ret = ret || isDeleted();

        return ret;
    }

    /**
     * Mutates only the first set; the second is read but not changed. Example: first src holds
     * added {1,2}, second src holds added {2,5} and deleted {7}; the union grows src from 2 to 4
     * keys, so diff is 2.
     */
    public static int merge(FWRuleVnicRelUpdateSet firstUpdateSet, FWRuleVnicRelUpdateSet secondUpdateSet) {
        // A flag that is set in the second set replaces the first's value, even when the first
        // already had one; an unset flag keeps the first's value.
        firstUpdateSet.srcAny = secondUpdateSet.srcAnyIsSet() ? secondUpdateSet.srcAny : firstUpdateSet.srcAny;
        firstUpdateSet.dstAny = secondUpdateSet.dstAnyIsSet() ? secondUpdateSet.dstAny : firstUpdateSet.dstAny;

        firstUpdateSet.srcRecompute = firstUpdateSet.srcRecompute || secondUpdateSet.srcRecompute;
        firstUpdateSet.dstRecompute = firstUpdateSet.dstRecompute || secondUpdateSet.dstRecompute;

        firstUpdateSet.srcInv = secondUpdateSet.srcInvIsSet() ? secondUpdateSet.srcInv : firstUpdateSet.srcInv;
        firstUpdateSet.dstInv = secondUpdateSet.dstInvIsSet() ? secondUpdateSet.dstInv : firstUpdateSet.dstInv;

        firstUpdateSet.deleted = firstUpdateSet.deleted || secondUpdateSet.deleted;

        int diff = 0;
        // The key count is taken before merging so that diff counts only the keys that were new to
        // the first set.
        int temp = firstUpdateSet.getSrcVnicSet().getTotaNumOfMks();
        RelationUpdateSet.merge(firstUpdateSet.getSrcVnicSet(), secondUpdateSet.getSrcVnicSet());
        diff += (firstUpdateSet.getSrcVnicSet().getTotaNumOfMks() - temp);

        temp = firstUpdateSet.getDstVnicSet().getTotaNumOfMks();
        RelationUpdateSet.merge(firstUpdateSet.getDstVnicSet(), secondUpdateSet.getDstVnicSet());
        diff += (firstUpdateSet.getDstVnicSet().getTotaNumOfMks() - temp);

        return diff;
    }
}
