package com.pelvanix.model.core.sdwan;

/**
 * Helpers for SD wan policy enums.
 */
public final class SDWanPolicyEnums {
    private SDWanPolicyEnums() {
    }

    /** How a business policy's route steers its traffic over the links, as the orchestrator's JSON spells it. */
    public enum LinkPolicy {
        auto,
        fixed,
        preferred,
        available;

    }

    /** The source OS of a business policy's match, in the orchestrator's order (its osVersion is the index). */
    public enum OS {
        OTHER,
        WINDOWS,
        LINUX,
        MACOS,
        IOS,
        ANDROID,
        EDGE;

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

    /** Where a business policy's route sends its traffic, as the orchestrator's JSON spells it. */
    public enum RoutePolicy {
        auto,
        gateway,
        direct,
        backhaul;

    }

    public enum Scope {
        Enterprise,
        Edge;

    }

    /** The link service group a business policy's route steers to, as the orchestrator's JSON spells it. */
    public enum ServiceGroup {
        ALL,
        PUBLIC_WIRED,
        PRIVATE_WIRED,
        PUBLIC_WIRELESS;

    }
}
