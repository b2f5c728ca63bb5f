/*
 * Singleton enum that hands out one shared router graph helper per cloud kind, chosen from the
 * router's flags. A VMC network or VMC provider gets the VMC helper, an AWS VRF gets the AWS
 * helper, and any other router causes an IllegalArgumentException. Helpers are created on first
 * request and kept in a map keyed VMC or AWS, so later calls return the same instance.
 */
package com.pelvanix.programs.layer3.cloud;

import com.google.common.collect.Maps;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.storage.session.IReadSession;

import java.util.Map;

public enum CloudLayer3RouterGraphHelperFactory {
    INSTANCE;

    private static final String VMC = "VMC";
    private static final String AWS = "AWS";

    /**
     * Holds at most two helpers, one per key.
     */
    private final Map<String, ICloudLayer3RouterGraphHelper> cloudL3GraphHelperCache =
            Maps.newConcurrentMap();

    public ICloudLayer3RouterGraphHelper getCloudRouterGraphHelper(final ILogicalRouter router,
                                                                   final IReadSession session) {
        // The VMC flags are tested first, so a router that is both VMC and an AWS VRF gets the VMC
        // helper.
        if (router.isVMCNetwork() || router.isVMCProvider()) {
            return getOrCreateVMCL3GraphHelper(session);
        } else if (router.isAWSVRF()) {
            return getOrCreateAWSRouterL3GraphHelper(session);
        } else {
            throw new IllegalArgumentException(String.format("Supplied router %s with model key %s is not a cloud router", router.getName(), router.getModelKey()));
        }
    }

    private ICloudLayer3RouterGraphHelper getOrCreateVMCL3GraphHelper(final IReadSession session) {
        if (cloudL3GraphHelperCache.containsKey(VMC)) {
            return cloudL3GraphHelperCache.get(VMC);
        } else {
            final ICloudLayer3RouterGraphHelper vmcL3GraphHelper = new VMCL3GraphHelper();
            cloudL3GraphHelperCache.put(VMC, vmcL3GraphHelper);

            return vmcL3GraphHelper;
        }
    }

    private ICloudLayer3RouterGraphHelper getOrCreateAWSRouterL3GraphHelper(final IReadSession session) {
        if (cloudL3GraphHelperCache.containsKey(AWS)) {
            return cloudL3GraphHelperCache.get(AWS);
        }

        final ICloudLayer3RouterGraphHelper awsL3GraphHelper = new AWSL3RouterGraphHelper();
        cloudL3GraphHelperCache.put(AWS, awsL3GraphHelper);
        return awsL3GraphHelper;
    }
}
