package com.pelvanix.model.core.system;

/**
 * Helpers for latency.
 */
public final class LatencyUtil {
    private LatencyUtil() {
    }

    public enum InterfacePairIdentifier {
        ;
    }

    public enum InterfacePnicPairIdentifier {
        ;
    }

    public enum NetopaPnicIdentifier {
        ;
    }

    public enum NetopaVnicIdentifier {
        ;
    }

    public enum NetopaVnicPnicIdentifier {
        ;
    }

    public enum NetopaVnicVnicIdentifier {
        ;
    }

    public enum NetopaVtepVtepIdentifier {
        ;
    }
}
