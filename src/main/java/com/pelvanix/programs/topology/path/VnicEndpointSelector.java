/*
 * Resolves a vnic model key into a NetworkEndpoint, or delegates to VMEndpointSelector for the
 * vnic's VM. The vnic is read from the session and checked for a VM fallback. If it stays a vnic,
 * it is validated and turned into a /32 endpoint. A next-hop router address is added only when a
 * peer exists, the two are not on a shared L2/subnet, and the object is of VNIC type. If that
 * route lookup finds nothing, it also falls back to the VM selector. The NAT domain always comes
 * from NetworkEndpointUtils.getNatDomain, and the fallback decision reads a per-customer feature
 * flag on every call.
 */
package com.pelvanix.programs.topology.path;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.nsxt.NSXTPathUtils;
import com.pelvanix.storage.config.PolicyManager;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Selects the network endpoint for a vnic, falling back to the VM selector where needed
 */
public class VnicEndpointSelector implements IEndpointSelector {

    private final Logger logger = LoggerFactory.getLogger(getClass());       // logger
    private final EPSelectorFacade selectorFacade;


    VnicEndpointSelector(EPSelectorFacade facade) {
        this.selectorFacade = facade;
    }

    @Override
    public NetworkEndpoint get(PathEndpointV2 pe, ComputeVMToVMTopology.PathDirection pathDirection, NetworkEndpoint otherEndpoint) throws Exception {

        //1. Read the vnic
        //2. Validate the vnic
        //3. Convert the vnic to NEP
        NumberedNetworkInterface vnic = (NumberedNetworkInterface) selectorFacade.getSession()
                .get(pe.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        // A missing vnic ends selection with code 6013; there is no VM fallback because the VM
        // cannot be found without the vnic.
        if (null == vnic) {
            logger.error("Destination vnic not found for pe [{}]", pe);
            throw new PathComputationException(6013, ErrorCodes.getPathErrorMsg("Destination Vnic has been deleted"));
        }

        // Decided before validation, so a vnic that falls back is never validated here; the VM
        // selector gets the VM key from ModelUtils.getVmForInterface.
        if (shallFallbackToVMSelector(vnic, pathDirection, otherEndpoint)) {
            logger.info("calling vmselector for pe {}", pe);
            VMEndpointSelector vmEndpointSelector = new VMEndpointSelector(this.selectorFacade);
            return vmEndpointSelector.get(new PathEndpointV2(ModelUtils.getVmForInterface(vnic)), pathDirection, otherEndpoint);
        } else {
            VnicValidator vnicValidator = new VnicValidator(selectorFacade.getSession());
            Pair<Boolean, Pair<Integer, String>> validationResult = vnicValidator.validateVnic(vnic);
            // The right side of the validator's result holds the error code and message that are
            // thrown.
            if (!validationResult.getLeft()) {
                logger.info("Vnic validation failed for {}", vnic.getModelKey());
                throw new PathComputationException(validationResult.getRight().getKey(), validationResult.getRight().getValue());
            }

            logger.info("Selected source vnic [{}] for source [{}]", vnic.getModelKey(), pe.getModelKey());
            // Only the vnic's IPv4 address is used, as a single-host /32 address.
            IpAddress ipV4Address = IpAddress.create(vnic.getIPv4Address().getIpAddress(), 32);
            NetworkEndpointUtils utils = new NetworkEndpointUtils();

            // Checked before the route lookup, so endpoints that share a segment get no next-hop
            // router even when a default route exists.
            if (bothEndPointsOnSameL2AndSubnet(vnic, otherEndpoint)) {
                NetworkEndpoint vnicEp = new NetworkEndpoint(ipV4Address, vnic.getModelKey(), null);
                vnicEp.setNatDomain(utils.getNatDomain(vnic, selectorFacade));
                return vnicEp;
            } else if (null != otherEndpoint && vnic.getModelKey().getObjectType() == ObjectType.VNIC_VALUE) {
                //1. find default route on the vnic which can be used ot get the nexthop
                String nextRouterIPAddress = this.selectorFacade.getVmToVMTopologyUtils().getNextRouterIPAddress(
                        selectorFacade.getSession(),
                        selectorFacade.getSearchUtils(),
                        (com.pelvanix.model.vmware.vcenter.core.Vnic) vnic,
                        selectorFacade.getPolicyManager(),
                        selectorFacade.getVmRouteSelector(),
                        otherEndpoint);
                // An empty or null next-hop address is treated like a missing default gateway.
                if (NullOrEmpty.isFalse(nextRouterIPAddress)) {
                    NetworkEndpoint vnicEndPoint = new NetworkEndpoint(ipV4Address, vnic.getModelKey(), nextRouterIPAddress);
                    vnicEndPoint.setNatDomain(utils.getNatDomain(vnic, selectorFacade));
                    return vnicEndPoint;
                } else {
                    logger.info("Could not find default gateway for vnic falling back to vm selector {}", vnic.getModelKey());
                    VMEndpointSelector vmEndpointSelector = new VMEndpointSelector(this.selectorFacade);
                    return vmEndpointSelector.get(new PathEndpointV2(ModelUtils.getVmForInterface(vnic)), pathDirection, otherEndpoint);
                }
            } else {
                // Reached when there is no peer (destination resolution) or the interface model
                // key is not of VNIC type; no route lookup is done.
                NetworkEndpoint vnicEp = new NetworkEndpoint(ipV4Address, vnic.getModelKey(), null);
                vnicEp.setNatDomain(utils.getNatDomain(vnic, selectorFacade));
                return vnicEp;
            }
        }
    }

    /**
     * Returns false whenever the peer is null. It returns true for an interface that
     * isAWSInterface, is on a policy segment or is on a bridged L2, whatever the direction.
     * Otherwise REVERSE keeps the vnic, and FORWARD keeps it only when SRC_VNIC_SELECTION_IN_PATH
     * is enabled for the customer. Example: a FORWARD source vnic on a plain network with the flag
     * off returns true, so the VM selector is used.
     */
    @VisibleForTesting
    boolean shallFallbackToVMSelector(NumberedNetworkInterface vnic, ComputeVMToVMTopology.PathDirection pathDirection, NetworkEndpoint otherEndpoint) throws Exception {
        if (null == otherEndpoint) return false;
        if (ModelUtils.isAWSInterface(vnic) || ModelUtils.isConnectedToPolicySegment(vnic) || isVnicConnectedToBridge(vnic))
            return true;
        else {
            if (ComputeVMToVMTopology.PathDirection.REVERSE.equals(pathDirection)) {
                //for response path keep the vnic endpoint
                return false;
            }
            if (isSrcVnicSelectionEnabled(vnic.getModelKey().getCustomerId())) {
                //use vnic as src endpoint
                return false;
            }
        }
        //use vm as src endpoint
        return true;
    }

    /**
     * True only when the vnic's Layer2Network loads and has a non-empty bridged-network list or a
     * non-empty L2 bridge list; a missing network reference or a failed load gives false.
     */
    private boolean isVnicConnectedToBridge(NumberedNetworkInterface vnic) throws Exception {
        if (vnic == null) {
            return false;
        } else if (vnic.getLayer2Network() != null) {
            Layer2Network l2Network = (Layer2Network) selectorFacade.getSession()
                    .get(vnic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (null != l2Network && (NullOrEmpty.isFalse(l2Network.getBridgedNetworks()) ||
                    NullOrEmpty.isFalse(l2Network.getL2Bridges()))) {
                logger.info("vnic {} has l2 bridge", vnic.getModelKey());
                return true;
            }
        }
        return false;
    }

    /**
     * Only a VNIC-type peer is compared; any other peer type, or a null peer, gives false. The
     * peer is loaded from the session and cast to Vnic.
     */
    @VisibleForTesting
    protected boolean bothEndPointsOnSameL2AndSubnet(NumberedNetworkInterface srcVnic, NetworkEndpoint otherEndpoint) throws Exception {
        if (null == otherEndpoint) return false;
        if (otherEndpoint.getModelKey().getObjectType() == ObjectType.VNIC_VALUE) {
            Vnic destVnic = (Vnic) selectorFacade.getSession()
                    .get(otherEndpoint.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            // First match: the same L2 reference and the source IP inside the peer's IPv4 address
            // range. The next two matches need both L2 references to be non-null, and delegate to
            // NSXTPathUtils for an equivalent physical VLAN or an L2 stretched across sites.
            if (srcVnic.getLayer2Network() != null && srcVnic.getLayer2Network().equals(destVnic.getLayer2Network())
                    && IpAddressUtils.isInRange(srcVnic.getIPv4Address().getIpAddress(), destVnic.getIPv4Address())) {
                logger.info("Both vnics {} {} are on same L2 {} and in same subnet {}",
                        srcVnic.getModelKey(), otherEndpoint.getModelKey(),
                        srcVnic.getLayer2Network().getModelKey(), srcVnic.getIPv4Address());
                return true;
            } else if (srcVnic.getLayer2Network() != null && destVnic.getLayer2Network() != null &&
                    NSXTPathUtils.compareNSXTWithPhysicalL2(srcVnic.getLayer2Network().getModelKey(),
                            destVnic.getLayer2Network().getModelKey(), selectorFacade.getSession())) {
                logger.info("Endpoints are on a vlan which is same across nsx-t and physical. src vnic {} src l2 {} dest vnic {} dest l2 {}",
                        srcVnic.getModelKey(), srcVnic.getLayer2Network().getModelKey(),
                        otherEndpoint.getModelKey(), destVnic.getLayer2Network().getModelKey());
                return true;
            } else if (srcVnic.getLayer2Network() != null && destVnic.getLayer2Network() != null &&
                    NSXTPathUtils.isStretchedL2AcrossSites(srcVnic.getLayer2Network().getModelKey(),
                            destVnic.getLayer2Network().getModelKey(), selectorFacade.getSession())) {
                logger.info("Endpoints are on stretched l2. src vnic {} src l2 {} dest vnic {} dest l2 {}",
                        srcVnic.getModelKey(), srcVnic.getLayer2Network().getModelKey(),
                        otherEndpoint.getModelKey(), destVnic.getLayer2Network().getModelKey());
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Builds a FeatureManager from policy loaded from the session's config store on every call.
     */
    private boolean isSrcVnicSelectionEnabled(int cid){
        try {
            return FeatureManager.createFrom(PolicyManager.loadFromSystemProperties(this.selectorFacade.getSession().getConfigStore()))
                    .isFeatureEnabled(cid, ObjectInfo.FeatureType.SRC_VNIC_SELECTION_IN_PATH);
        } catch (Exception e) {
            logger.error("Exception while fetching feature flag SRC_VNIC_SELECTION_IN_PATH {}", e);
            // Any failure while reading the flag aborts selection with a RuntimeException instead
            // of falling back to a default value.
            throw new RuntimeException("Failed to create FeatureManager", e);
        }
    }
}
