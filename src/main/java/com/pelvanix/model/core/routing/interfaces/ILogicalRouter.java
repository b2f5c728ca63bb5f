/*
 * Lists what a logical router entity exposes beyond IEntity: boolean tests, mostly of what kind of
 * router it is, and references to related entities such as its parent and child VRFs, gateways,
 * connected networks, router device and interfaces.
 */
package com.pelvanix.model.core.routing.interfaces;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import java.util.Set;

/**
 * What a i logical router offers.
 */
public interface ILogicalRouter extends IEntity {
    boolean isAWSVRF();

    Set<Reference> getChildVrfs();

    boolean isCloudVrf();

    Set<Reference> getDefaultGateways();

    Set<Reference> getDirectlyConnectedGateways();

    Set<Reference> getDirectlyConnectedNetworks();

    boolean isDistributedRouter();

    boolean isEdgeRouter();

    Reference getIpsecVPNService();

    boolean isNatEnabled();

    boolean isPanRouter();

    Reference getParentVrf();

    boolean isPhysicalRouter();

    Reference getRouterDevice();

    Set<Reference> getRouterInterfaces();

    boolean isSdwanVrf();

    boolean isVMCNetwork();

    boolean isVMCProvider();
}
