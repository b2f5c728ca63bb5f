package com.pelvanix.model.core.system;

/**
 * Helpers for model constants.
 */
public final class ModelConstants {
    private ModelConstants() {
    }

    public enum KubernetesConstants {
        ;

    }

    public enum NSXTConstants {
        NSXTSupportedManagerTypes,
        aws,
        vcenter;

    }

    public enum VeloCloudConstants {
        ;

    }
}
