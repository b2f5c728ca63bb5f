/*
 * Groups four relation sets of rule keys for one vnic: source, inverted source, destination and
 * inverted destination. Each is created along with the object and never replaced, so callers
 * change the returned sets in place. getRuleSet and getInvRuleSet pick the source member for src
 * and the destination member for any other value.
 */
package com.pelvanix.programs.security.container;

/**
 * This class is a container of fw rule relation update sets,
 * kept separately for source, inverted source, destination and inverted destination.
 */
public class VnicFWUpdateSet {

    private RelationUpdateSet srcRuleSet = new RelationUpdateSet();
    private RelationUpdateSet srcInvRuleSet = new RelationUpdateSet();
    private RelationUpdateSet dstRuleSet = new RelationUpdateSet();
    private RelationUpdateSet dstInvRuleSet = new RelationUpdateSet();

    public RelationUpdateSet getSrcInvRuleSet() {
        return srcInvRuleSet;
    }

    public RelationUpdateSet getSrcRuleSet() {
        return srcRuleSet;
    }

    public RelationUpdateSet getDstRuleSet() {
        return dstRuleSet;
    }

    public RelationUpdateSet getDstInvRuleSet() {
        return dstInvRuleSet;
    }

    /**
     * Choose between this and getRuleSet by the rule's inverted flag for that side, then pick the
     * side with srcDst.
     */
    public RelationUpdateSet getInvRuleSet(SrcDst srcDst) {
        return srcDst.equals(SrcDst.src) ? getSrcInvRuleSet() : getDstInvRuleSet();
    }

    public RelationUpdateSet getRuleSet(SrcDst srcDst) {
        return srcDst.equals(SrcDst.src) ? getSrcRuleSet() : getDstRuleSet();
    }

    @Override
    public String toString() {
        return "VnicFWUpdateSet{" +
                "srcRuleSet=" + srcRuleSet +
                ", srcInvRuleSet=" + srcInvRuleSet +
                ", dstRuleSet=" + dstRuleSet +
                ", dstInvRuleSet=" + dstInvRuleSet +
                '}';
    }
}
