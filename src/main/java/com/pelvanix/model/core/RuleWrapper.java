package com.pelvanix.model.core;

/**
 * A rule wrapper, as part of the model.
 */
public class RuleWrapper {
    private Reference rule;
    private int seqId;

    public RuleWrapper() {
    }

    /** @param seqId the rule's position in its function's rule order */
    public RuleWrapper(int seqId, Reference rule) {
        this.seqId = seqId;
        this.rule = rule;
    }

    public Reference getRule() {
        return rule;
    }

    public void setRule(Reference rule) {
        this.rule = rule;
    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }
}
