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

    public enum Priority {
        ;

    }

    public enum QoSType {
        ;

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
