/*
 * Counts flows per protocol in two separate tallies selected by the isP2P flag. Counts grow one at
 * a time through incrementCount, or by adding another FlowCounts' tallies.
 */
package com.pelvanix.programs.plan.rules;

import com.google.common.collect.Maps;
import com.pelvanix.model.protobufs.Protocol;

import java.util.HashMap;

public class FlowCounts {
    private final HashMap<Protocol, Integer> p2p = Maps.newHashMap();
    private final HashMap<Protocol, Integer> virtualAssociated = Maps.newHashMap();

    /**
     * Returns the live map, not a copy, so changes by the caller alter these counts.
     */
    public HashMap<Protocol, Integer> getFlowCounts(boolean isP2P) {
        return isP2P ? p2p : virtualAssociated;
    }

    public void incrementCount(Protocol protocol, boolean isP2P) {

        HashMap<Protocol, Integer> countMap = isP2P ? p2p : virtualAssociated;
        // The first flow of a protocol stores 1; each later one adds 1 to the stored count.
        countMap.merge(protocol, 1, Integer::sum);
    }

    public void mergeFlowCounts(FlowCounts flowCounts) {
        // A null argument is ignored; otherwise each protocol's count is added to the matching
        // tally, so merging {TCP: 2} into {TCP: 3} gives {TCP: 5}.
        if (flowCounts != null) {
            flowCounts.getFlowCounts(true).forEach((k, v) -> p2p.merge(k, v, Integer::sum));
            flowCounts.getFlowCounts(false).forEach((k, v) -> virtualAssociated.merge(k, v, Integer::sum));
        }
    }
}
