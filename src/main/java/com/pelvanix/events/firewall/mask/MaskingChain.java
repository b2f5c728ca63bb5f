/*
 * Links masking stages into a singly linked chain in which each stage narrows the earlier rules
 * that could mask a given rule. Rules enter at the head and pass down stage by stage; if a later
 * stage refuses a rule, each earlier stage that took it removes it again. postAddRulesInChain must
 * run once after all rules are added and before any query. A query hands each stage's result to
 * the next and stops at the first empty one. StageResult carries a result either as a set of rule
 * indices or as a BitSet.
 */
package com.pelvanix.events.firewall.mask;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.denormalized.RuleDataDO;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

public class MaskingChain
{
    private Stage head;
    private Stage tail;

    public MaskingChain() {
    }

    public MaskingChain addStage(Stage stage)
    {
        // The first stage added becomes both head and tail, so at least one stage must be added
        // before addRule, postAddRules or getMaskingRules, which all go through head.
        if (head == null) {
            head = tail = stage;
        } else {
            tail.setNextStage(stage);
            tail = stage;
        }
        return this;
    }

    public boolean addRule(Integer ruleIndex, RuleDataDO ruleDataDO)
    {
        return head.addRuleInChain(ruleIndex, ruleDataDO);
    }

    public void postAddRules()
    {
        head.postAddRulesInChain();
    }

    public Set<Integer> getMaskingRules(Integer maskedRuleIndex)
    {
        // The first stage gets an empty StageResult, which it reads as having no earlier
        // narrowing.
        return head.getMaskingRulesInChain(maskedRuleIndex, new MaskingChain.StageResult()).getMaskingRuleIndices();
    }

    public static abstract class Stage
    {
        Stage nextStage;

        void setNextStage(Stage nextStage)
        {
            this.nextStage = nextStage;
        }

        boolean addRuleInChain(Integer ruleIndex, RuleDataDO ruleDataDO)
        {
            boolean isAdded = addRule(ruleIndex, ruleDataDO);
            // A refusal here means the rule never reaches later stages.
            if (isAdded && nextStage != null) {
                isAdded = nextStage.addRuleInChain(ruleIndex, ruleDataDO);
                // Undoing the add on refusal keeps this stage from holding a rule that the rest of
                // the chain rejected.
                if (!isAdded) {
                    // remove rule from current stage
                    removeRule(ruleIndex);
                }
            }
            return isAdded;
        }

        void postAddRulesInChain()
        {
            postAddRules();
            if (nextStage != null) {
                nextStage.postAddRulesInChain();
            }
        }

        StageResult getMaskingRulesInChain(Integer maskedRuleIndex, StageResult initInput)
        {
            StageResult output = getMaskingRules(maskedRuleIndex, initInput);
            // An empty result stops the chain because later stages can only narrow it further.
            if (!output.isEmpty() && nextStage != null) {
                return nextStage.getMaskingRulesInChain(maskedRuleIndex, output);
            }
            return output;
        }

        public abstract boolean addRule(Integer ruleIndex, RuleDataDO ruleDataDO);
        public abstract void removeRule(Integer ruleIndex);

        /**
         * Hook with no default work, for stages that build structures once all rules are in.
         */
        public void postAddRules()
        {

        }

        public abstract StageResult getMaskingRules(Integer maskedRuleIndex, StageResult prevStageResult);
    }


    /**
     * Each constructor fills at most one of the two forms; with neither filled, the result has no
     * masking rules.
     */
    public static class StageResult
    {
        private final Set<Integer> maskingRuleIndices;
        private final BitSet maskingBitSet;

        public StageResult() {
            this.maskingRuleIndices = null;
            this.maskingBitSet = null;
        }

        public StageResult(Set<Integer> maskingRuleIndices) {
            this.maskingRuleIndices = maskingRuleIndices;
            this.maskingBitSet = null;
        }

        public StageResult(BitSet maskingBitSet) {
            this.maskingBitSet = maskingBitSet;
            this.maskingRuleIndices = null;
        }

        public Set<Integer> getMaskingRuleIndices()
        {
            if(maskingRuleIndices != null) {
                return maskingRuleIndices;
            }
            if(maskingBitSet != null) {
                return fromBitSet(maskingBitSet);
            }
            return new HashSet<>();
        }

        public BitSet getMaskingBitSet(int bitSetSize)
        {
            if(maskingBitSet != null) {
                // Returns the stored BitSet itself, so a caller that changes it also changes this
                // result.
                return maskingBitSet;
            }
            return toBitSet(bitSetSize, maskingRuleIndices);
        }

        public boolean isEmpty() {
            return NullOrEmpty.isTrue(maskingRuleIndices) &&
                    (maskingBitSet == null || maskingBitSet.isEmpty());
        }

        private BitSet toBitSet(int size, Set<Integer> indices)
        {
            // The size only presizes the BitSet; setting a higher index still works because BitSet
            // grows.
            BitSet bitSet = new BitSet(size);
            if(NullOrEmpty.isFalse(indices)) {
                indices.forEach(bitSet::set);
            }
            return bitSet;
        }

        private Set<Integer> fromBitSet(BitSet bitSet)
        {
            Set<Integer> indices = new HashSet<>();
            // For bits {2, 5}: nextSetBit(0) gives 2, nextSetBit(3) gives 5, and nextSetBit(6)
            // gives -1, which ends the loop.
            for (int currentOneIndex = bitSet.nextSetBit(0); currentOneIndex >= 0; currentOneIndex = bitSet.nextSetBit(currentOneIndex + 1)) {
                indices.add(currentOneIndex);
            }
            return indices;
        }
    }
}
