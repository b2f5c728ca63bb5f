/*
 * Turns an AWS subnet into a layer-2 network node in the layer-3 graph. The node carries a
 * canonical reference to the subnet and the subnet's CIDR as its only network address. It is then
 * linked both ways to the VRF of the subnet's VPC. The node is added before the VPC is resolved,
 * so a subnet whose VPC cannot be loaded or has no VRF still appears in the graph, unconnected.
 */
package com.pelvanix.programs.layer3.cloud;

import com.google.common.base.Preconditions;
import com.pelvanix.model.aws.core.AWSSubnet;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSL3SubnetGraphHelper implements ILayer3GraphHelper {

    private static final Logger logger = LoggerFactory.getLogger(AWSL3RouterGraphHelper.class.getName());

    @Override
    public void build(final IReadSession session, final DefaultGraphBuilder graphBuilder, IEntity subnet) throws Exception {


        // The type is checked through the model key's numeric object type rather than by
        // instanceof. The cast on the next line relies on that type matching the AWSSubnet class.
        Preconditions.checkArgument(subnet.getModelKey().getObjectType() == ObjectType.AWS_SUBNET_VALUE);
        AWSSubnet awsSubnet = (AWSSubnet)subnet;

        // Unlike the other helpers, this builds fresh node data instead of reading data from an
        // existing node for the key.
        Node<L3L2NetworkNode> node = graphBuilder.createNode(subnet.getModelKey().getKey(), null);
        L3L2NetworkNode l2Node =  new L3L2NetworkNode();
        l2Node.setKey(node.getId());
        l2Node.setLayer2Network(Reference.createCanonicalRef(subnet));
        Set<IpAddress> networkAddresses = new HashSet<>();
        networkAddresses.add(awsSubnet.getCidr());
        l2Node.setNetworkAddresses(networkAddresses);
        node.setData(l2Node);
        graphBuilder.addNode(node);

        Reference awsVpcRef = awsSubnet.getVpc();
        AWSVPC awsVpc = (AWSVPC) session.get(awsVpcRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if(awsVpc == null) {

            logger.warn("Could not fetch AWS VPC {} for subnet {}, skipping from L3 Graph", awsVpcRef.getModelKey().getKey(), subnet.getModelKey().getKey());
            return;
        }

        if(awsVpc.getVrf() == null) {

            logger.warn("AWS VPC {} for subnet {} has no VRF, skipping from L3 Graph", awsVpcRef.getModelKey().getKey(), subnet.getModelKey().getKey());
            return;
        }

        String awsVRFMk = awsVpc.getVrf().getModelKey().getKey();
        String subnetKey = subnet.getModelKey().getKey();
        // Unlike the gateway and peering helpers, these edges are added without first checking
        // that the VRF node exists in the builder.
        graphBuilder.addDirectedEdge(awsVRFMk, subnetKey);
        graphBuilder.addDirectedEdge(subnetKey, awsVRFMk);


    }
}
