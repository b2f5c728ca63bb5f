package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Checks on whether a model key stands for a Kubernetes object, read from its object type.
 */
public final class KubernetesUtils {

    private KubernetesUtils() {
    }

    private static boolean isType(ModelKey modelKey, ObjectType type) {
        return modelKey != null && modelKey.getObjectType() == type.getNumber();
    }

    public static boolean isKubernetesService(ModelKey modelKey) {
        return isType(modelKey, ObjectType.KUBERNETES_SERVICE);
    }

    public static boolean isKubernetesPod(ModelKey modelKey) {
        return isType(modelKey, ObjectType.KUBERNETES_POD);
    }

    /**
     * @return true for a container interface of a pod
     */
    public static boolean isCIF(ModelKey modelKey) {
        return isType(modelKey, ObjectType.CIF) || isType(modelKey, ObjectType.KUBERNETES_CONTAINER_INTERFACE);
    }

    /**
     * @return true for an object traffic can start or end at in a Kubernetes cluster: a service,
     *         a pod or a container interface
     */
    public static boolean isKubernetesEndpoint(ModelKey modelKey) {
        return isKubernetesService(modelKey) || isKubernetesPod(modelKey) || isCIF(modelKey);
    }
}
