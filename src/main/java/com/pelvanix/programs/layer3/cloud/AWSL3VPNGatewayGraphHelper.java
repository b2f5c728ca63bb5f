/*
 * Adds an AWS VPN gateway to the layer-3 graph as a gateway node and connects it to the gateways
 * listed as directly connected on its routing function. The node is fetched or created first, then
 * a chain of lookups runs: the gateway's IPsec VPN service reference, the service loaded from the
 * session, then the service's logical router loaded as a gateway routing function. A break
 * anywhere in that chain logs and returns before the node data is filled in. Edges are added in
 * both directions, and only for connected gateways whose nodes are already in the builder.
 */
package com.pelvanix.programs.layer3.cloud;

import com.pelvanix.model.aws.core.AWSGatewayRoutingFunction;
import com.pelvanix.model.aws.core.AWSIPSecVPNService;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSL3VPNGatewayGraphHelper implements ILayer3GraphHelper {

    private static final Logger logger = LoggerFactory.getLogger(AWSL3RouterGraphHelper.class.getName());

    @Override
    public void build(final IReadSession session, final DefaultGraphBuilder graphBuilder, IEntity vpnGateway) throws Exception {

        String vpnGatewayMk = vpnGateway.getModelKey().getKey();
        Node<L3GatewayNode> node = graphBuilder.getOrCreateNode(vpnGatewayMk);

        Reference awsIPSecVPNServiceRef = ((AWSVpnGateway) vpnGateway).getAwsIPSecVPNService();
        // A missing service reference is logged as an error, while the failed lookups further down
        // are logged only as warnings.
        if(awsIPSecVPNServiceRef== null) {
            logger.error("AwsIpsecVPNService ref is null for VPNGateway {}",vpnGatewayMk);
            return;
        }

        AWSIPSecVPNService awsipSecVPNService = (AWSIPSecVPNService) session.get(awsIPSecVPNServiceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        if(awsipSecVPNService== null) {

            logger.warn("Cannot fetch AWS IPSec VPN Service {}, skip adding edges to VRF",awsIPSecVPNServiceRef.getModelKey());
            return;
        }

        Reference awsGatewayRoutingFunctionRef = awsipSecVPNService.getLogicalRouter();

        // The service's logical router is cast to a gateway routing function, which throws
        // ClassCastException if the loaded entity is of another type.
        AWSGatewayRoutingFunction awsGatewayRoutingFunction = (AWSGatewayRoutingFunction) session.get(awsGatewayRoutingFunctionRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

        if(awsGatewayRoutingFunction== null) {

            logger.warn("Cannot fetch AWS GatewatRoutingFunction {}, skip adding edges to VRF",awsGatewayRoutingFunctionRef.getModelKey());
            return;
        }

        // Existing data is reused, so rebuilding the same gateway updates one node, including its
        // VPN service reference.
        L3GatewayNode gatewayNode = node.getData() == null? new L3GatewayNode() : node.getData();
        gatewayNode.setKey(vpnGatewayMk);
        gatewayNode.setName(vpnGateway.getName());
        gatewayNode.setSubType(ObjectType.AWS_VPN_GATEWAY);
        gatewayNode.setVpnService(awsIPSecVPNServiceRef);

        node.setData(gatewayNode);
        graphBuilder.addNode(node);

        // Connected gateways without a node in the builder are skipped silently, so these links
        // depend on those gateways being added first.
        for(Reference directlyConnectedGateway : awsGatewayRoutingFunction.getDirectlyConnectedGateways()) {

            if (graphBuilder.isNodeExist(vpnGatewayMk) && graphBuilder.isNodeExist(directlyConnectedGateway.getModelKey().getKey())) {
                graphBuilder.addDirectedEdge(vpnGatewayMk,directlyConnectedGateway.getModelKey().getKey());
                graphBuilder.addDirectedEdge(directlyConnectedGateway.getModelKey().getKey(),vpnGatewayMk);
            }

        }

    }
}
