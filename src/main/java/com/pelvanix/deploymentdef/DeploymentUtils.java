package com.pelvanix.deploymentdef;

/**
 * Facts about the deployment the process runs in, from system properties.
 */
public final class DeploymentUtils {

    /** System property that turns the network verification (veriflow) pipeline on. */
    public static final String VERIFLOW_ENABLED = "deployment.veriflow.enabled";

    private DeploymentUtils() {
    }

    /** @return whether the network verification pipeline is deployed (off unless turned on) */
    public static boolean isVeriflowEnabled() {
        return Boolean.getBoolean(VERIFLOW_ENABLED);
    }
}
