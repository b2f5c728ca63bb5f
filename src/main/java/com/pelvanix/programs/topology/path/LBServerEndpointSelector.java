package com.pelvanix.programs.topology.path;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpRouteEntry;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.genericlb.core.VirtualServerNIC;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.routing.VMRouteSelector;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a load balancer virtual server into a network endpoint. With no other endpoint it uses
 * the server's own address; otherwise it uses the server NIC found through the load balancer's
 * routing table.
 */
public class LBServerEndpointSelector implements IEndpointSelector {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final EPSelectorFacade selectorFacade;

    LBServerEndpointSelector(EPSelectorFacade facade) {
        this.selectorFacade = facade;
    }

    @Override
    public NetworkEndpoint get(PathEndpointV2 pe, ComputeVMToVMTopology.PathDirection pathDirection,
                               NetworkEndpoint otherEndpoint) throws Exception {

        // Throws IllegalStateException unless the key is an LB virtual server, which also makes
        // the cast below valid.
        Preconditions.checkState(ModelUtils.isLBVirtualServer(pe.getModelKey()));

        //try to get the VS end point
        LBCoreVirtualServer lbCoreVirtualServer = (LBCoreVirtualServer) selectorFacade.getSession().
                get(pe.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        // A null read means the virtual server is absent from this session's view, so it is
        // reported as deleted.
        if (null == lbCoreVirtualServer) {
            logger.error("Failed to find VirtualServer {}", pe.getModelKey());
            throw new PathComputationException(6079, ErrorCodes.getPathErrorMsg(
                    "Virtual Server has been deleted"));
        }

        //get first destination end point
        if (null == otherEndpoint) {
            // we should send back the first ip address of the virtual server
            IpV4Address address = (IpV4Address) IpAddress.create(lbCoreVirtualServer.getDestIP().getIpAddress(), 32);
            // Prefix length 32 makes the endpoint a single host rather than a subnet.
            logger.info("Using ip address of virtual server as destination: {}", address);
            NetworkEndpoint lbEndPoint = new NetworkEndpoint(address, pe.getModelKey(), null);

            //Adding NAT domain on virtual server Network end point
            lbEndPoint.setNatDomain(
                    new Reference(selectorFacade.getL3DomainHelper().getGlobalNatDomain(pe.getModelKey().getCustomerId())));
            return lbEndPoint;
        }

        //get a look up into LB's routing table
        //we should get the vnic to which the path should be terminated
        Pair<NumberedNetworkInterface, String> pair = getVnicFromLBRoutingTable(lbCoreVirtualServer, otherEndpoint);

        // The left side is the virtual server NIC; the right side is the next hop, or null when
        // both sides share a network.
        logger.info("Found source vnic [{}] from routing table for source vnic [{}], endpoint [{}]", pair.getLeft()
                .getModelKey(), pe.getModelKey(), otherEndpoint);

        IpV4Address address = (IpV4Address) IpAddress.create(pair.getLeft().getIPv4Address().
                getIpAddress(), 32);
        NetworkEndpoint lbEndPoint = new NetworkEndpoint(address, pair.getLeft()
                .getModelKey(), pair.getRight());

        //Adding NAT domain on virtual server Network end point
        lbEndPoint.setNatDomain(
                new Reference(selectorFacade.getL3DomainHelper().getGlobalNatDomain(pe.getModelKey().getCustomerId())));

        // Stores the NIC's L2 network key under "<nic key>_l2_mk". For a NIC keyed "abc" the entry
        // is "abc_l2_mk". Nothing is stored when the NIC has no L2 network.
        if (null != pair.getLeft().getLayer2Network()) {
            lbEndPoint.putContext(pair.getLeft().getModelKey().getKey() + "_l2_mk", pair.getLeft().getLayer2Network().
                    getModelKey().getKey());
        }
        return lbEndPoint;
    }

    /**
     * Tries the load balancer's VRFs in set order, and the first VRF holding routes to the
     * virtual server's IP and the target, with a known egress interface, decides the result. It
     * returns the server NIC with a next hop, or null when the server and target share a network. It throws 6080 if the device is missing, 6081 if
     * routing data cannot be found, and 6082 if no VRF yields a route.
     */
    protected final Pair<NumberedNetworkInterface, String> getVnicFromLBRoutingTable(@Nonnull LBCoreVirtualServer srcVirtualServer,
                                                                                     @Nonnull NetworkEndpoint targetEndPoint) throws Exception {

        IReadSession session = selectorFacade.getSession();
        SessionUtils sessionUtils = new SessionUtils(session);
        VMRouteSelector vmRouteSelector = selectorFacade.getVmRouteSelector();

        LBCoreDevice lbDevice = (LBCoreDevice) session.get(srcVirtualServer.getLbDevice().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (null == lbDevice) {
            logger.error("Failed to find LB Device for {}", srcVirtualServer.getLbDevice().getModelKey());
            throw new PathComputationException(6080,
                    "Unable to find Load Balancer device info, please try again");
        }

        // Holds one entry when the device carries its own logical router. Otherwise it holds every
        // logical router of the router device behind the device's L3 switch.
        Set<Reference> lbVRFRefs = null;
        // Stays null on the logical-router branch. Later it selects which manager's guid is used
        // to build the egress interface guid.
        CiscoL3SwitchDevice l3SwitchDevice = null;
        try {
            if (null != lbDevice.getLogicalRouterRef()) {
                logger.info("LBDevice {} has a logical router set in it, so using the same", lbDevice.getModelKey());
                lbVRFRefs = new HashSet<>();
                lbVRFRefs.add(lbDevice.getLogicalRouterRef());
            } else {
                // logical router seems to be null so we need to get routing table references from the switch
                logger.info("LBDevice {} does not have a logical router set in it, so it must be based on a physical load balancer", lbDevice
                        .getModelKey());
                l3SwitchDevice = (CiscoL3SwitchDevice) session.get(lbDevice.getL3SwitchRef().getModelKey(), BaseCoreEntity.PropertyName
                        ._canonical.name()).get();

                if (null == l3SwitchDevice) {
                    logger.error("Failed to find Load Balancer device for {}", srcVirtualServer.getModelKey());
                    throw new PathComputationException(6081, "Unable to find Routing information for Load Balancer, please try again");
                }

                RouterDevice lbRouterDevice = (RouterDevice) session.get(l3SwitchDevice
                        .getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

                if (null == lbRouterDevice) {
                    logger.error("Failed to find router device for {}", l3SwitchDevice.getRouterDevice().getModelKey());
                    throw new PathComputationException(6081, "Unable to find Routing information for Load Balancer, please try again");
                }

                lbVRFRefs = lbRouterDevice.getLogicalRouters();
            }
        } catch (Exception e) {
            // This also catches the 6081 exceptions thrown above, so every failure in this block
            // reaches the caller as 6081 with the same message.
            logger.error("Error while getting VRF reference for lbdevice {}", lbDevice.getModelKey(), e);
            throw new PathComputationException(6081, "Unable to find Routing information for Load Balancer, please try again");
        }

        for (Reference lbVRFRef : lbVRFRefs) {
            logger.info("checking for routes in vrf: {}", lbVRFRef.getModelKey());

            LogicalRouter lbVRF = (LogicalRouter) session.get(lbVRFRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                    .get();

            Set<IpRouteEntry> routeEntrySet = getIpRouteEntries(session, lbVRF);

            logger.info("Got {} routes for vrf {}", routeEntrySet.size(), lbVRF.getModelKey());

            // Only the address is set, and it is matched by longest prefix against this VRF's
            // routes.
            IpV4Address vsOwnIP = new IpV4Address();
            //set ip address of virtual server
            vsOwnIP.setIpAddress(srcVirtualServer.getDestIP().getIpAddress());

            Set<IpRouteEntry> selectedIpRoutes = vmRouteSelector.findLongestPrefixMatchRoute(routeEntrySet, vsOwnIP);

            // This VRF has no route covering the virtual server, so the next VRF is tried.
            if (!NullOrEmpty.isFalse(selectedIpRoutes)) {
                logger.error("Unable to find a matching route for {} in {}", targetEndPoint.getIpAddress(),
                        lbVRFRef.getModelKey());

                continue;
            }

            logger.info("Found routes for {} as follows: {}", vsOwnIP, selectedIpRoutes);
            // we should choose the first one for now
            IpRouteEntry ipRouteEntry = selectedIpRoutes.iterator().next();

            //this is the goto interface which has the route to the target end point
            //we should now query to find the interface that lies on the target vlan that has the matching route
            String actualEgressIfGuid;
            // The guid combines the route's interface name with the manager guid. The switch's
            // manager is used for physical load balancers, and the VRF's manager otherwise.
            if (null != l3SwitchDevice) {
                actualEgressIfGuid = new GenericGuid(ipRouteEntry.getInterfaceName(), l3SwitchDevice.getManager()
                        .getObjectGuid()).getGuid();
            } else {
                // no router device, so the guid is built from the logical router's manager
                actualEgressIfGuid = new GenericGuid(ipRouteEntry.getInterfaceName(), lbVRF.getManager().getObjectGuid())
                        .getGuid();

                logger.info("using egress if guid as: {} for interface name {}", actualEgressIfGuid, ipRouteEntry.getInterfaceName());
            }

            NumberedNetworkInterface actualEgressIf = (NumberedNetworkInterface) sessionUtils.get(lbDevice.getModelKey()
                    .getCustomerId(), actualEgressIfGuid, ObjectType.ROUTER_INTERFACE, BaseCoreEntity.PropertyName._canonical.name())
                    .get();

            // Fallback for edge-router VRFs: take the first router interface whose reference name
            // contains the route's interface name as a substring.
            if (null == actualEgressIf) {
                logger.info("failed to find object for {}, {}", actualEgressIfGuid, lbVRF.getSubTypes());

                // if the explicit ones not found, we need to get the right interface from the list
                // of routers.
                if (lbVRF.getSubTypes().contains(ObjectType.VMW_EDGE_ROUTER.getNumber())) {
                    for (Reference riRef : lbVRF.getRouterInterfaces()) {
                        if (riRef.getName().contains(ipRouteEntry.getInterfaceName())) {
                            ModelKey riMK = riRef.getModelKey();
                            actualEgressIf = (NumberedNetworkInterface) session.get(riMK, BaseCoreEntity.PropertyName._canonical.name())
                                    .get();
                            logger.info("Found egressRI from logical router {}", riMK);
                            break;
                        }
                    }
                }
            }

            if (null == actualEgressIf) {
                logger.error("Unable to find egress interface {} in {}", actualEgressIfGuid, lbVRFRef.getModelKey());
                continue;
            }

            // The cast requires the target endpoint to carry an IPv4 address.
            Set<IpRouteEntry> selectedIpRoutesForDest = vmRouteSelector
                    .findLongestPrefixMatchRoute(routeEntrySet, (IpV4Address) targetEndPoint.getIpAddress());

            if (!NullOrEmpty.isFalse(selectedIpRoutesForDest)) {
                logger.error("Unable to find a matching route for {} in {}", targetEndPoint.getIpAddress(),
                        lbVRFRef.getModelKey());
                continue;
            }

            logger.info("Found routes for {} as follows: {}", targetEndPoint.getIpAddress(), selectedIpRoutesForDest);
            // we should choose the first one for now
            IpRouteEntry ipRouteEntryDest = selectedIpRoutesForDest.iterator().next();

            // Get Virtual Server VNIC which will be both ingress and egress for this service
            logger.info("Going for getting VSVNIC {}", srcVirtualServer.getVsNic().getObjectGuid());
            // The NIC is looked up by customer id and guid as a VS_NIC object.
            VirtualServerNIC tempRI = (VirtualServerNIC) sessionUtils.get(lbDevice.getModelKey()
                    .getCustomerId(), srcVirtualServer.getVsNic().getObjectGuid(), ObjectType.VS_NIC,
                    BaseCoreEntity.PropertyName._canonical.name()).get();

            logger.info("Got VSVNIC object {}", tempRI);

            // this is not present inside routerInterface object. So, actualEgressIF is fetched and
            // the Layer2Network is copied over. This Layer2Network is useful to group two VSNics
            // in the same Layer2 network together.
            tempRI.setLayer2Network(actualEgressIf.getLayer2Network());

            logger.info("Checking if networks {} & {} are same",
                    ipRouteEntryDest.getNetwork(), ipRouteEntry.getNetwork());

            // Network addresses are compared as strings, ignoring case, in the host-address form
            // produced by getIpRouteEntries.
            if (ipRouteEntryDest.getNetwork().equalsIgnoreCase(ipRouteEntry.getNetwork())) {
                logger.info("virtual server and target vm are on same vlans");
                // this means we dont have to hop through the router, both the VMs are on same vnic
                return Pair.of(tempRI, null);
            } else {
                logger.info("virtual server and target vm are on different vlans");
                // The next hop is the first address of the egress interface, in the iteration
                // order of its address set.
                return Pair.of(tempRI, actualEgressIf.getIpAddresses().iterator()
                        .next().getIpAddress());
            }
        }
        // Reached when the VRF set is empty or no VRF yields a usable route and egress interface.
        logger.error("Failed to find appropriate route/interface, returning null");
        throw new PathComputationException(6082, "Unable to find the egress route for Load Balancer");
    }

    /**
     * Reads all routes of the VRF concurrently and converts each to an IpRouteEntry. It blocks
     * until every read finishes and returns an empty set when the VRF has no routes.
     */
    public Set<IpRouteEntry> getIpRouteEntries(IReadSession session, LogicalRouter lbVRF) throws InterruptedException, ExecutionException {
        Set<ModelKey> lbRoutesMKs = LogicalRouterRuntimeUtil.getRouteMks(session, lbVRF);

        logger.info("Got {} routes from VRF {}", lbRoutesMKs.size(), lbVRF.getModelKey());
        // This set must be concurrent because the conversions run on whichever threads complete
        // the reads.
        Set<IpRouteEntry> routeEntrySet = Sets.newConcurrentHashSet();

        List<ListenableFuture<Route>> listOfFutures = new ArrayList<>();

        // At most 100 reads are in flight; acquire blocks the loop until an earlier read
        // completes.
        Semaphore permits = new Semaphore(100);
        for (ModelKey lbRouteMK : lbRoutesMKs) {
            permits.acquire(1);
            ListenableFuture<Route> routeFuture = session.get(lbRouteMK, BaseCoreEntity.PropertyName._canonical.name());
            // With directExecutor, the conversion runs on the completing thread, or inline if the
            // read has already completed.
            ListenableFuture<Route> routeEntryFuture = Futures.transform(routeFuture, route -> {
                IpRouteEntry ipRouteEntry = new IpRouteEntry();
                ipRouteEntry.setInterfaceName(route.getInterfaceName());
                // The network is stored as a host-address string.
                ipRouteEntry.setNetwork(route.getNetworkInetAddress().getHostAddress());
                ipRouteEntry.setNextHop(route.getNextHop());
                ipRouteEntry.setPrefixLength(route.getRouteMask());

                routeEntrySet.add(ipRouteEntry);
                return route;
            }, MoreExecutors.directExecutor());

            // The listener fires on success and on failure alike, so a failed read still returns
            // its permit.
            routeEntryFuture.addListener(() -> permits.release(1), MoreExecutors.directExecutor());
            listOfFutures.add(routeEntryFuture);
        }

        // If any read fails, get throws ExecutionException. The result is collected in
        // routeEntrySet, not from this list.
        Futures.allAsList(listOfFutures).get();
        return routeEntrySet;
    }
}
