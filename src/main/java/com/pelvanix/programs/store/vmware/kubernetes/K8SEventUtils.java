/*
 * Builds a static lookup table from Kubernetes event reasons to error names. Most reasons map to
 * one name, but "Failed" and "BackOff" map to a nested table keyed by the start of the event
 * message, so readers must check each value's type.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import java.util.HashMap;
import java.util.Map;

public class K8SEventUtils {

    /**
     * Each value is either a String or a Map<String,String> from message prefix to error name. It
     * is filled once in the static block and read by mapFromSystemEvent.
     */
    protected static Map<String,Object> k8sReasonToError = new HashMap<>();

    static {
        Map<String,String> failedReasons = new HashMap<>();
        // Keys are matched with startsWith against the event message, so a message starting
        // "Failed to pull image" gives FailedToPullImage.
        failedReasons.put("Failed to create container", "FailedToCreateContainer");
        failedReasons.put("Failed to start container", "FailedToStartContainer");
        failedReasons.put("Unable to make pod data directories", "FailedToMakePodDataDirectories");
        failedReasons.put("Failed to pull image", "FailedToPullImage");
        k8sReasonToError.put("Failed", failedReasons);
        k8sReasonToError.put("Killing","KillingContainer");
        Map<String,String> backOffReasons = new HashMap<>();
        backOffReasons.put("Back-off restarting","BackOffStartContainer");
        backOffReasons.put("Back off pull image","BackOffPullImage");
        k8sReasonToError.put("BackOff",backOffReasons);
        k8sReasonToError.put("InspectFailed","FailedToInspectImage");
        k8sReasonToError.put("ErrImageNeverPull","ErrImageNeverPullPolicy");
        k8sReasonToError.put("FailedMount","FailedMountVolume");
        k8sReasonToError.put("Rebooted","NodeRebooted");
        k8sReasonToError.put("FailedPodSandBoxStatus","FailedStatusPodSandBox");
        k8sReasonToError.put("Unhealthy","ContainerUnhealthy");
        k8sReasonToError.put("ProbeWarning","ContainerProbeWarning");
    }
}
