package com.pelvanix.model.core.sdwan;

/**
 * Helpers for SD wan policy enums.
 */
public final class SDWanPolicyEnums {
    private SDWanPolicyEnums() {
    }

    public enum LinkPolicy {
        ;

    }

    public enum OS {
        ;

    }

    /** The priority of a business policy's traffic, as the orchestrator's JSON spells it. */
    public enum Priority {
        high,
        normal,
        low;

    }

    /** The service class of a business policy's traffic, as the orchestrator's JSON spells it. */
    public enum QoSType {
        realtime,
        transactional,
        bulk;

    }

    public enum RoutePolicy {
        ;

    }

    public enum Scope {
        Enterprise,
        Edge;

    }

    public enum ServiceGroup {
        ;

    }
}
