package com.pelvanix.model.core;

/**
 * A rule wrapper, as part of the model.
 */
public class RuleWrapper {
    private Reference rule;
    private int seqId;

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
