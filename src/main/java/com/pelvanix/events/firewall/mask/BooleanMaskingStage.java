/*
 * Narrows the previous stage's candidate masking rules to those that a subclass's pairwise
 * isMasked test accepts for the masked rule. An empty result is passed straight through, so no
 * pairs are tested once no candidates remain.
 */
package com.pelvanix.events.firewall.mask;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * A masking stage which does boolean logic to filter out the masked rules
 */
public abstract class BooleanMaskingStage extends MaskingChain.Stage {

    @Override
    public MaskingChain.StageResult getMaskingRules(Integer maskedRuleIndex,
                                                    MaskingChain.StageResult prevStageResult) {
        if (prevStageResult.isEmpty()) {
            return prevStageResult;
        }
        Set<Integer> maskingRuleIndices = prevStageResult.getMaskingRuleIndices()
                .stream()
                .filter(maskingRuleIndex -> isMasked(maskedRuleIndex, maskingRuleIndex))
                .collect(Collectors.toSet());

        return new MaskingChain.StageResult(maskingRuleIndices);
    }

    /**
     * Returning true keeps maskingRuleIndex as a candidate for maskedRuleIndex; returning false
     * drops it from this and every later stage.
     */
    public abstract boolean isMasked(Integer maskedRuleIndex, Integer maskingRuleIndex);
}
