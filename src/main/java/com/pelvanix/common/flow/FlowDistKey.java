package com.pelvanix.common.flow;

/**
 * The distribution (SDM hash) key of the flows between two endpoints: both directions of a pair
 * share one key, so one program instance sees all of them.
 */
public final class FlowDistKey {

    private FlowDistKey() {
    }

    /**
     * @param ip1 an endpoint address as a signed int holding its 32 bits
     * @param ip2 the other endpoint
     * @return e.g. "FLOW_167772161_167772162" for 10.0.0.1 and 10.0.0.2, in either order
     */
    public static String of(int ip1, int ip2) {
        long a = ip1 & 0xFFFFFFFFL;
        long b = ip2 & 0xFFFFFFFFL;
        return "FLOW_" + Math.min(a, b) + "_" + Math.max(a, b);
    }
}
