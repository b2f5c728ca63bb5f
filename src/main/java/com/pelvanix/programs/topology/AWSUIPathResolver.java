/*
 * Builds display paths for AWS networking by classifying the entities of a precomputed route
 * (fullRoutingPath) and stitching short segments around them. A NIC segment is the NIC node,
 * followed by a synthetic host logical port when the NIC is an AWS interface. Route tables are
 * found by walking the model graph from the NIC, while gateways and peering connections are picked
 * out of fullRoutingPath by object type. Synthetic ports are cached in a caller-supplied
 * concurrent map, so a NIC gets the same port node on every call. resolveCloudNicToNic tests its
 * cases in a fixed order, so a route is treated as intra-subnet before any router or gateway is
 * considered.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Preconditions;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.aws.core.AWSInstanceData;
import com.pelvanix.model.aws.core.AwsInterface;
import com.pelvanix.model.core.HostLPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;

import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class AWSUIPathResolver extends UIPathResolver implements ICloudUIPathResolver {

    /**
     * Entities of the already-computed route; every is*Path check and get* lookup scans it, and
     * locate reads VM instances from it.
     */
    private final List<IEntity> fullRoutingPath;
    private final VMToVMTopologyUtils utils;
    private final ModelGraph modelGraph;
    /**
     * Cache of synthetic host logical port nodes keyed by the AWS interface's model-key string;
     * access is guarded by synchronizing on the map itself in createDummyHostLPort.
     */
    private final ConcurrentMap<String, PathNode> dummyHostLPMap;

    public AWSUIPathResolver(IReadSession session, ConcurrentMap<String, PathNode> dummyDDRMap, ModelGraph modelGraph,
                             List<IEntity> fullRoutingPath, ConcurrentMap<String, PathNode> dummyHostLPMap) {
        super(session, dummyDDRMap);
        this.fullRoutingPath = fullRoutingPath;
        utils = new VMToVMTopologyUtils();
        this.modelGraph = modelGraph;
        this.dummyHostLPMap = dummyHostLPMap;
    }

    /**
     * Takes the first shape that matches: intra-subnet (no logical router in the route), then
     * intra-VPC through an AWS VRF (no gateway of any kind), then peering (exactly one peering
     * connection). If the route has no gateway and none of its logical routers is an AWS VRF, the
     * intra-VPC branch is skipped and control reaches the peering test, which fails because that
     * route has no peering connection either.
     */
    @Override
    public Path resolveCloudNicToNic(NumberedNetworkInterface sourceNic, NumberedNetworkInterface destNic) {
        // Path between Two VMs in sameSubnet
        if (isIntraSubnetPath()) {
            Path path1 = nicToL2Path(sourceNic);
            Path path2 = nicToL2Path(destNic);
            return utils.combinePath(path1, path2);
        }

        // Path between Two VMs in the same VPC, through an AWS VRF
        if (isIntraVPCPath()) {
            List<IEntity> vrfEntity = getVrf();
            if (!vrfEntity.isEmpty()) {
                Path path1 = nicToL2Path(sourceNic);
                Path path2 = nicToL2Path(destNic);

                Path finalPath = new Path();
                // The source NIC segment is copied first so the route table node follows it before
                // the destination segment is combined in.
                path1.getPathNodes().forEach(pn -> finalPath.addPathNode(pn));

                // Only the source NIC's route table is added; the destination's table is not
                // looked up within one VPC.
                Node rtNode = getRouteTableNode(sourceNic);
                finalPath.addPathNode(new PathNode(rtNode));
                utils.combinePath(finalPath, path2);

                return finalPath;
            }
        }

        // Peering Path between Two VPC:
        // source nic path -> source rt -> peering conn -> dest rt -> dest nic path
        if (isPeeringPath()) {
            Path path1 = nicToL2Path(sourceNic);
            Path path2 = nicToL2Path(destNic);
            // isPeeringPath has just confirmed exactly one peering connection, so the Optional.get
            // inside getPeeringConn finds it.
            IEntity peeringConn = getPeeringConn();

            Path finalPath = new Path();
            path1.getPathNodes().forEach(finalPath::addPathNode);

            Node srcRTNode = getRouteTableNode(sourceNic);
            finalPath.addPathNode(new PathNode(srcRTNode));

            PathNode peeringPathNode = PathUtils.pathNode(peeringConn.getModelKey());
            finalPath.addPathNode(peeringPathNode);

            Node dstRTNode = getRouteTableNode(destNic);
            finalPath.addPathNode(new PathNode(dstRTNode));

            utils.combinePath(finalPath, path2);

            return finalPath;
        }

        // No shape matched, e.g. a route holding a logical router and an internet or VPN gateway
        // but no peering connection; callers get null rather than an empty Path.
        return null;
    }

    // Gets route table associated via rel route table for the given Nic
    private Node getRouteTableNode(NumberedNetworkInterface sourceNic) {
        Preconditions.checkArgument(ModelUtils.isAWSInterface(sourceNic),
                "Source NIC should be AWS Interface");

        Processor<Vertex, Vertex> processor =
                new PathProcessorBuilder(modelGraph)
                        .start(sourceNic.getModelKey().getKey())
                        .rel("layer2Network.routeTable")
                        .build();

        if (processor.hasNext()) {
            IEntity rt = (IEntity) processor.next().getRawElement();
            logger.info("Selected Route Table{} for VRF {} ", rt.getModelKey().getKey());
            // The route table entity becomes the node's data, and its model-key string becomes the
            // node id.
            return new  Node(rt.getModelKey().getKey()).setData(rt);
        }
        return new Node();
    }

    // Path from nic through its dummy HostLPort node
    @Override
    public Path nicToL2Path(NumberedNetworkInterface nic) {
        Preconditions.checkArgument(ModelUtils.isConnectedToAWSSubnet(nic),
                "VNic should be managed by AWS");

        Path path = new Path();

        path.addPathNode(PathUtils.pathNode(nic.getModelKey()));

        if (ModelUtils.isAWSInterface(nic)) {
            // The cast is guarded by isAWSInterface; createDummyHostLPort needs the AWS type for
            // getVirtualMachine and getLayer2Network.
            AwsInterface awsInterface = (AwsInterface) nic;
            PathNode ephemeralPortNode = createDummyHostLPort(awsInterface);
            path.addPathNode(ephemeralPortNode);
        }

        return path;
    }

    // Gets the path from the nic to the Internet gateway
    @Override
    public Path lastSegmentPathToInternet(NumberedNetworkInterface nic) {
        if (isPathToInternet()) {
            Path path = nicToL2Path(nic);

            Node srcRTNode = getRouteTableNode(nic);
            path.addPathNode(new PathNode(srcRTNode));

            // isPathToInternet guarantees one internet gateway, so the Optional.get in
            // getInternetGateway finds it.
            IEntity rt = getInternetGateway();
            PathNode internetGwPathNode = PathUtils.pathNode(rt.getModelKey());
            path.addPathNode(internetGwPathNode);

            return path;
        }
        return new Path();
    }

    @Override
    public Path lastSegmentPathForNoNicPairs(NumberedNetworkInterface nic) {
        return new Path();
    }

    @Override
    public PathNode resolveRouter(RouterInterface sourceRnic) throws Exception {
        throw new UnsupportedOperationException("Unexpected router interface " + sourceRnic.getModelKey() + " present in AWS path");
    }

    @Override
    public Path resolvePathTillL3VpnEndpoint(NumberedNetworkInterface nic) {
        Path finalPath = nicToL2Path(nic);

        Node srcRTNode = getRouteTableNode(nic);
        finalPath.addPathNode(new PathNode(srcRTNode));

        IEntity rt = getVPNGateway();
        PathNode vpnGwPathNode = PathUtils.pathNode(rt.getModelKey());
        finalPath.addPathNode(vpnGwPathNode);

        return finalPath;
    }

    // Gets saved ephemeral host port if already created else create and saved it in map
    private PathNode createDummyHostLPort(AwsInterface awsInterface) {
        String key = awsInterface.getModelKey().getKey();
        PathNode pathNode = null;
        // The check-then-create runs under the map's monitor, so two callers asking for the same
        // NIC cannot both build a port; ConcurrentMap alone would not make containsKey followed by
        // put atomic.
        synchronized (dummyHostLPMap) {
            if (dummyHostLPMap.containsKey(key)) {
                pathNode = dummyHostLPMap.get(key);
            } else {
                ModelKey vmKey = awsInterface.getVirtualMachine().getModelKey();
                // The VM must be in fullRoutingPath; otherwise locate returns null and vm.getVpc()
                // throws NullPointerException.
                AWSInstanceData vm = (AWSInstanceData) locate(vmKey);
                Reference vpcRef = vm.getVpc();
                HostLPort hostLPort = new HostLPort();
                // The synthetic port is hosted by the VM's VPC and sits on the interface's layer-2
                // network.
                hostLPort.setHost(vpcRef);
                hostLPort.setLayer2Network(awsInterface.getLayer2Network());
                // Same customer as the interface, HOST_LOGICAL_PORT type and a random object id;
                // because the id is not derived from the NIC, the cache is what keeps it stable
                // across calls.
                hostLPort.setModelKey(ModelKey.create(awsInterface.getModelKey().getCustomerId(), ObjectType.HOST_LOGICAL_PORT_VALUE,
                        VMToVMTopologyUtils.getRandomObjId()));
                Node n = new Node(hostLPort.getModelKey().getKey()).setData(hostLPort);
                pathNode = new PathNode(n);
                dummyHostLPMap.put(key, pathNode);
            }
        }
        return pathNode;
    }

    // Gets Entity/Model object from fullRoutingPath based on modelKey
    private IEntity locate(ModelKey mk) {
        int i = 0;
        for (i = 0; i < fullRoutingPath.size(); i++) {
            if (mk.equals(fullRoutingPath.get(i).getModelKey())) {
                return fullRoutingPath.get(i);
            }
        }
        return null;
    }

    // intra subnet path in case no logical router exists
    private boolean isIntraSubnetPath() {
        List<IEntity> networkEntity = fullRoutingPath.stream()
                .filter(e -> e.getModelKey().getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE)
                .collect(Collectors.toList());
        return networkEntity.isEmpty();
    }

    // vrf path in case if no gateway exists
    private boolean isIntraVPCPath() {
        List<IEntity> networkEntity = fullRoutingPath.stream()
                .filter(e -> isGateway(e))
                .collect(Collectors.toList());
        return networkEntity.isEmpty();
    }

    // peering connection Path
    private boolean isPeeringPath() {
        List<IEntity> peerConnEntity = fullRoutingPath.stream().filter(e -> e.getModelKey().getObjectType() == ObjectType.AWS_VPC_PEERING_CONNECTION_VALUE)
                .collect(Collectors.toList());
        return (peerConnEntity.size() == 1) ? true : false;
    }

    // path to Internet
    private boolean isPathToInternet() {
        List<IEntity> peerConnEntity = fullRoutingPath.stream()
                .filter(e -> e.getModelKey().getObjectType() == ObjectType.AWS_INTERNET_GATEWAY_VALUE)
                .collect(Collectors.toList());
        return (peerConnEntity.size() == 1) ? true : false;
    }

    // internet gateway, VPN gateway or peering connection
    private boolean isGateway(IEntity e) {
        int objectType = e.getModelKey().getObjectType();
        if ((objectType == ObjectType.AWS_INTERNET_GATEWAY_VALUE) ||
                (objectType == ObjectType.AWS_VPN_GATEWAY_VALUE) ||
                (objectType == ObjectType.AWS_VPC_PEERING_CONNECTION_VALUE)) {
            return true;
        } else {
            return false;
        }
    }

    // Gets VRF Entity
    private List<IEntity> getVrf() {
        // The type test runs first so the ILogicalRouter cast only ever sees LOGICAL_ROUTER
        // entities; the list keeps those flagged as AWS VRFs.
        return fullRoutingPath.stream()
                .filter(new Predicate<IEntity>() {
                    @Override
                    public boolean test(IEntity entity) {
                        // vrf
                        if (entity.getModelKey().getObjectType() != ObjectType.LOGICAL_ROUTER_VALUE) {
                            return false;
                        }
                        ILogicalRouter lr = (ILogicalRouter) entity;
                        return lr.isAWSVRF();
                    }
                })
                .collect(Collectors.toList());
    }

    // peering connection Entity
    private IEntity getPeeringConn() {
        // First peering connection in route order; Optional.get throws NoSuchElementException when
        // there is none.
        return fullRoutingPath.stream()
                .filter(new Predicate<IEntity>() {
                    @Override
                    public boolean test(IEntity entity) {
                        // peering connection
                        if (entity.getModelKey().getObjectType() != ObjectType.AWS_VPC_PEERING_CONNECTION_VALUE) {
                            return false;
                        }

                        return true;
                    }
                })
                .findFirst()
                .get();
    }

    // VPN Gateway Entity
    private IEntity getVPNGateway() {
        // First VPN gateway in route order; throws NoSuchElementException when there is none.
        return fullRoutingPath.stream()
                .filter(new Predicate<IEntity>() {
                    @Override
                    public boolean test(IEntity entity) {
                        // VPN gateway
                        if (entity.getModelKey().getObjectType() != ObjectType.AWS_VPN_GATEWAY_VALUE) {
                            return false;
                        }

                        return true;
                    }
                })
                .findFirst()
                .get();
    }

    // Internet Gateway Entity
    private IEntity getInternetGateway() {
        // First internet gateway in route order; throws NoSuchElementException when there is none.
        return fullRoutingPath.stream()
                .filter(new Predicate<IEntity>() {
                    @Override
                    public boolean test(IEntity entity) {
                        // Internet gateway
                        if (entity.getModelKey().getObjectType() != ObjectType.AWS_INTERNET_GATEWAY_VALUE) {
                            return false;
                        }

                        return true;
                    }
                })
                .findFirst()
                .get();
    }

}
