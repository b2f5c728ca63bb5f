/*
 * Static factories that wrap layer3 model objects in graph Nodes. Each method fills a fresh model
 * object from its arguments and gives it a key string. It then stores the object as the data of a
 * new Node whose id is that same key, so a node is found by the key of the entity it stands for.
 * Only the multi-path factory mints a new key; the others reuse the caller's model key, so two
 * calls with the same key give two nodes with equal ids.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.layer3.L3Tunnel;
import com.pelvanix.model.core.layer3.MultiPathNode;
import com.pelvanix.model.core.routing.lbprotocols.InterfaceLoadBalanceState;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;

import java.util.List;
import java.util.Set;

/**
 * Factory util to create layer3 network graph nodes
 */

public class Layer3NodeUtils {

    /**
     * Builds a node for a set of paths between a source and a destination. The key takes its
     * customer from sourceVrfMk and gets a random object id, so each call creates a distinct node
     * even for the same endpoint pair. The model keeps both endpoints as References, and
     * viaEntities is stored as given.
     */
    public static Node createMultiPathNodeVertex(ModelKey sourceVrfMk, ModelKey destVrfMk, List<List<Reference>> viaEntities) {
        // 1276: object type number of the multi-path node
        ModelKey multiPathNodeMk = new ModelKey(sourceVrfMk.getCustomerId(),
                ObjectType.MULTI_PATH_NODE_VALUE, VMToVMTopologyUtils.getRandomObjId());

        // The node starts with null data; the filled model object is attached by setData before
        // returning.
        Node node = new Node(multiPathNodeMk.getKey(), null);

        MultiPathNode multiPathNode = new MultiPathNode();
        multiPathNode.setKey(multiPathNodeMk.getKey());
        multiPathNode.setModelKey(multiPathNodeMk);
        multiPathNode.setSourceNode(new Reference(sourceVrfMk));
        multiPathNode.setDestNode(new Reference(destVrfMk));
        multiPathNode.setViaEntities(viaEntities);

        node.setData(multiPathNode);

        return node;
    }

    /**
     * The gateway keeps a single subType and an optional VPN service reference alongside its key
     * and name.
     */
    public static Node createL3GatewayVertex(ModelKey gatewayMk, String name, ObjectType subType, Reference vpnService) {
        L3GatewayNode l3GatewayNode = new L3GatewayNode();
        Node node = new Node(gatewayMk.getKey(), null);

        l3GatewayNode.setKey(gatewayMk.getKey());
        l3GatewayNode.setName(name);
        l3GatewayNode.setSubType(subType);
        l3GatewayNode.setVpnService(vpnService);
        node.setData(l3GatewayNode);

        return node;
    }

    /**
     * Copies each flag, the child VRF references and the VPN service onto the router model.
     * parentKey is stored as a plain key string, and subTypes allows a router to carry several
     * types at once.
     */
    public static Node createL3RouterNode(ModelKey routerMk, String name,
                                          Set<ObjectType> subTypes,
                                          boolean isNatEnabled, boolean isCloudVpnEnabled,
                                          Set<Reference> childVrfs,
                                          Reference vpnService, boolean isActive, String parentKey) {

        L3RouterNode l3RouterNode = new L3RouterNode();
        l3RouterNode.setKey(routerMk.getKey());
        l3RouterNode.setName(name);
        l3RouterNode.setSubTypes(subTypes);
        l3RouterNode.setParentKey(parentKey);
        l3RouterNode.setNatEnabled(isNatEnabled);
        l3RouterNode.setCloudVpnEnabled(isCloudVpnEnabled);
        l3RouterNode.setChildVrfs(childVrfs);
        l3RouterNode.setVpnService(vpnService);
        l3RouterNode.setActive(isActive);

        Node node = new Node(routerMk.getKey(), null);
        node.setData(l3RouterNode);

        return node;
    }

    public static Node createL3RouterInterfaceVertex(ModelKey routerInterfaceMk, String interfaceName, boolean isUplink, Set<IpAddress> nextHops, boolean connected, int mtu, InterfaceLoadBalanceState lbState, String routerInterfaceType) {
        L3RouterInterfaceNode l3RouterInterfaceNode = new L3RouterInterfaceNode();
        l3RouterInterfaceNode.setKey(routerInterfaceMk.getKey());
        // Besides the plain key string, the interface keeps a Reference built from its own model
        // key.
        l3RouterInterfaceNode.setRouterInterface(new Reference(routerInterfaceMk));
        l3RouterInterfaceNode.setInterfaceName(interfaceName);
        l3RouterInterfaceNode.setUplink(isUplink);
        l3RouterInterfaceNode.setNextHops(nextHops);
        l3RouterInterfaceNode.setConnected(connected);
        l3RouterInterfaceNode.setMtu(mtu);
        l3RouterInterfaceNode.setLbState(lbState);
        l3RouterInterfaceNode.setRouterInterfaceType(routerInterfaceType);

        Node node = new Node(routerInterfaceMk.getKey(), null);
        node.setData(l3RouterInterfaceNode);

        return node;
    }

    /**
     * Builds an L3L2NetworkNode keyed by the layer-2 network's model key, keeping a Reference to
     * that network and the given addresses.
     */
    public static Node createL3L3NetworkNode(ModelKey l2Mk, Set<IpAddress> networkAddresses) {
        L3L2NetworkNode l3L2NetworkNode = new L3L2NetworkNode();
        l3L2NetworkNode.setKey(l2Mk.getKey());
        l3L2NetworkNode.setNetworkAddresses(networkAddresses);
        l3L2NetworkNode.setLayer2Network(new Reference(l2Mk));

        Node node = new Node(l2Mk.getKey(), null);
        node.setData(l3L2NetworkNode);

        return node;
    }

    /**
     * A tunnel node carries only its key; no other tunnel attribute is set here.
     */
    public static Node createL3TunnelNode(ModelKey tunnelMk) {
        L3Tunnel l3Tunnel = new L3Tunnel();
        l3Tunnel.setKey(tunnelMk.getKey());

        Node<L3Tunnel> node = new Node(tunnelMk.getKey(), null);
        node.setData(l3Tunnel);

        return node;
    }


}
