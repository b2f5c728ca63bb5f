/*
 * Builds the overlay segment of a UI path between two router interfaces by looking up, in the path
 * context, the physical VXLAN layer-2 network recorded for their pair of routers. When one is
 * found, a host logical port is synthesized for it and placed as the single node of the returned
 * path. That node is also offered to a concurrent map shared through the constructor, keyed by the
 * port's key. nicToL2Path returns null, and every other resolver operation throws
 * UnsupportedOperationException.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostLPort;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.PhysicalVxlanLayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;

import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvpnOverlayUIPathResolver implements ICloudUIPathResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(EvpnOverlayUIPathResolver.class);
    final IReadSession session;
    final PathContext pathContext;
    final ConcurrentMap<String, PathNode> dummyHostLPMap;

    EvpnOverlayUIPathResolver(IReadSession session, PathContext pathContext, ConcurrentMap<String, PathNode> dummyHostLPMap) {
        this.session = session;
        this.pathContext = pathContext;
        this.dummyHostLPMap = dummyHostLPMap;
    }

    @Override
    public Path resolveCloudNicToNic(NumberedNetworkInterface sourceNic, NumberedNetworkInterface destNic) {
        // An empty path is returned when either NIC is not a router interface, no mapping exists
        // for the pair, the mapped key is of another type, or the port cannot be built.
        Path path = new Path();

        if (sourceNic instanceof RouterInterface && destNic instanceof RouterInterface) {
            String srcKey = ((RouterInterface) sourceNic).getRouter().getModelKey().getKey();
            String destKey = ((RouterInterface) destNic).getRouter().getModelKey().getKey();
            // The lookup key is directional: routers "r1" and "r2" give "r1-r2", so the reverse
            // direction needs its own "r2-r1" entry.
            ModelKey physicalLayer2 = pathContext.getVtepToVxlanInfos().get(srcKey + "-" + destKey);

            // object type 192: physical VXLAN layer 2 network
            if (physicalLayer2 != null && physicalLayer2.getObjectType() == ObjectType.PHYSICAL_VXLAN_L2_NETWORK_VALUE) {
                HostLPort hostLPort = createPhysicalVxlanL2Port(physicalLayer2); //the extra port denoting vxlan l2 interface on the host
                if (hostLPort == null) return path;
                PathNode node = new PathNode(new Node(hostLPort.getModelKey().getKey()).setData(hostLPort));
                path.addPathNode(node);
                // putIfAbsent keeps the first node stored for a port key; later calls still put
                // their own new node in their path, but the map keeps the earlier one.
                dummyHostLPMap.putIfAbsent(hostLPort.getModelKey().getKey(), node);
            }
        }

        return path;
    }

    private HostLPort createPhysicalVxlanL2Port(ModelKey physicalLayer2) {
        try {
            // Any failure in loading the network or casting it is caught below and turns into a
            // null port.
            PhysicalVxlanLayer2Network layer2Network = (PhysicalVxlanLayer2Network) session.get(physicalLayer2, BaseCoreEntity.PropertyName._canonical.name()).get();
            // Subtracting from Integer.MAX_VALUE gives each network a distinct, repeatable port
            // id: network object id 5 yields 2147483642 every time.
            long objectId = Integer.MAX_VALUE - layer2Network.getModelKey().getObjectId();
            int customerId = layer2Network.getModelKey().getCustomerId();
            HostLPort hostLPort = new HostLPort();
            hostLPort.setName(layer2Network.getName());
            hostLPort.setLayer2Network(Reference.createCanonicalRef(layer2Network));
            // The synthesized port keeps the network's customer id, so the port and network share
            // one customer scope.
            hostLPort.setModelKey(ModelKey.create(customerId, ObjectType.HOST_LOGICAL_PORT_VALUE, objectId));
            return hostLPort;
        } catch (Exception e) {
            LOGGER.error(String.format("Couldn't add dummy port for physicalVxlanMk = %s", physicalLayer2), e);
            return null;
        }
    }

    @Override
    public Path lastSegmentPathToInternet(NumberedNetworkInterface nic) {
        throw new UnsupportedOperationException(String.format("Operation not supported for VMC based paths for source nic %s", nic.getModelKey()));
    }

    @Override
    public Path lastSegmentPathForNoNicPairs(NumberedNetworkInterface nic) {
        throw new UnsupportedOperationException(String.format("Operation not supported for VMC based paths for source nic %s", nic.getModelKey()));
    }

    /**
     * Unlike the other unsupported operations, this returns null rather than throwing, so callers
     * must handle a null path.
     */
    @Override
    public Path nicToL2Path(NumberedNetworkInterface nic) {
        return null;
    }

    @Override
    public PathNode resolveRouter(RouterInterface sourceRnic) throws Exception {
        throw new UnsupportedOperationException(String.format("Operation not supported for VMC based paths for source nic %s", sourceRnic.getModelKey()));
    }

    @Override
    public Path resolvePathTillL3VpnEndpoint(NumberedNetworkInterface nic) {
        throw new UnsupportedOperationException(String.format("Operation not supported for VMC based paths for source nic %s", nic.getModelKey()));
    }
}
