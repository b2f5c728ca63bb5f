package com.pelvanix.model.core.utils;

/**
 * Helpers for kubernetes.
 */
public final class KubernetesUtils {
    private KubernetesUtils() {
    }
}
