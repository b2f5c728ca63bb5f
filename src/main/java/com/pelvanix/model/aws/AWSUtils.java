package com.pelvanix.model.aws;

import com.amazonaws.services.directconnect.model.DirectConnectGatewayAssociation;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TransitGatewayAttachment;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.directconnect.AWSDXGatewayExtended;
import com.pelvanix.model.aws.ec2.core.AWSAvailabilityZoneExtended;
import com.pelvanix.model.aws.ec2.core.AWSInterfaceCountExtended;
import com.pelvanix.model.aws.ec2.core.AWSInternetGatewayExtended;
import com.pelvanix.model.aws.ec2.core.AWSSGCountExtended;
import com.pelvanix.model.aws.ec2.core.AWSSecurityGroupExtended;
import com.pelvanix.model.aws.ec2.core.AWSSubnetExtended;
import com.pelvanix.model.aws.ec2.core.AWSVPCExtended;
import com.pelvanix.model.aws.ec2.core.AWSVpcPeeringConnectionExtended;
import com.pelvanix.model.aws.ec2.core.AWSVpnConnectionExtended;
import com.pelvanix.model.aws.ec2.core.AWSVpnGatewayExtended;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.TagSource;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Helpers for mapping AWS resources: reading the AWS SDK objects the collector sends as JSON, and
 * building the guids of AWS entities.
 */
public final class AWSUtils {

    /** The AWS tag whose value is the resource's display name. */
    public static final String NAME_TAG = "Name";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private AWSUtils() {
    }

    /**
     * Guid of an AWS entity: account id, object type and resource id joined by ':', leaving out
     * the parts that are null. For example (123, AWS_VPC, vpc-1) gives "123:AWS_VPC:vpc-1", and
     * (123, AWS_ACCOUNT_MANAGER, null) gives "123:AWS_ACCOUNT_MANAGER", the guid of the account.
     */
    public static String getAWSEntityGuid(String accountId, ObjectType objectType, String id) {
        return Joiner.on(':').skipNulls().join(accountId, objectType.name(), id);
    }

    /**
     * Reads a transit gateway attachment from the JSON of the AWS SDK object, e.g.
     * {"transitGatewayAttachmentId":"tgw-attach-1","transitGatewayId":"tgw-1","resourceType":"vpc",...}.
     */
    public static TransitGatewayAttachment getTransitGatewayAttachment(String entityData) {
        return read(entityData, TransitGatewayAttachment.class);
    }

    /**
     * Copies the AWS tags of a resource onto its entity and names the entity after its "Name" tag,
     * or after its resource id when it has no such tag.
     */
    public static void setAWSTagsAndName(BaseDataEntity entity, String resourceId, List<Tag> tags, ISession session,
                                         int customerId, Logger logger) {
        String name = resourceId;
        List<GenericTag> genericTags = new ArrayList<>();
        if (tags != null) {
            for (Tag tag : tags) {
                genericTags.add(new GenericTag(TagSource.AWS, tag.getKey(), Collections.singletonList(tag.getValue())));
                if (NAME_TAG.equals(tag.getKey()) && tag.getValue() != null && !tag.getValue().isEmpty()) {
                    name = tag.getValue();
                }
            }
        }
        entity.setTags(genericTags);
        entity.setName(name);
        logger.debug("Customer {}: AWS entity {} named {} with {} tags", customerId, resourceId, name,
                genericTags.size());
    }

    // ----------------------------------------------------------------------------------------
    // AWS SDK objects (and their extended wrappers) from the collector's JSON

    /** Unreadable JSON is an UncheckedIOException: the programs read it where no IOException can be thrown. */
    private static <T> T read(String entityData, Class<T> type) {
        try {
            return MAPPER.readValue(entityData, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Instance getAWSInstance(String entityData) {
        return read(entityData, Instance.class);
    }

    public static AWSDXGatewayExtended getAWSDXGateway(String entityData) {
        return read(entityData, AWSDXGatewayExtended.class);
    }

    /** @return the Direct Connect gateway association the collector sent as JSON */
    public static DirectConnectGatewayAssociation getAWSDXGatewayAssociation(String entityData) {
        return read(entityData, DirectConnectGatewayAssociation.class);
    }

    public static AWSAvailabilityZoneExtended getAWSAvailabilityZone(String entityData) {
        return read(entityData, AWSAvailabilityZoneExtended.class);
    }

    public static AWSInterfaceCountExtended getAWSInterfaceCount(String entityData) {
        return read(entityData, AWSInterfaceCountExtended.class);
    }

    public static AWSSGCountExtended getAWSSGCount(String entityData) {
        return read(entityData, AWSSGCountExtended.class);
    }

    public static AWSInternetGatewayExtended getAWSInternetGateway(String entityData) {
        return read(entityData, AWSInternetGatewayExtended.class);
    }

    public static AWSSecurityGroupExtended getAWSSecurityGroup(String entityData) {
        return read(entityData, AWSSecurityGroupExtended.class);
    }

    public static AWSSubnetExtended getAWSSubnet(String entityData) {
        return read(entityData, AWSSubnetExtended.class);
    }

    public static AWSVPCExtended getAWSVpc(String entityData) {
        return read(entityData, AWSVPCExtended.class);
    }

    public static AWSVpcPeeringConnectionExtended getAWSVpcPeeringConnection(String entityData) {
        return read(entityData, AWSVpcPeeringConnectionExtended.class);
    }

    public static AWSVpnConnectionExtended getAWSVpnConnection(String entityData) {
        return read(entityData, AWSVpnConnectionExtended.class);
    }

    public static AWSVpnGatewayExtended getAWSVpnGateway(String entityData) {
        return read(entityData, AWSVpnGatewayExtended.class);
    }

    // ----------------------------------------------------------------------------------------
    // ids and guids

    /** Guid of an object of an account by its id, e.g. ("123", "tcp-443") gives "123:tcp-443". */
    public static String getObjectGuid(String accountId, String id) {
        return Joiner.on(':').skipNulls().join(accountId, id);
    }

    /** Guid of an object of an account that belongs to a parent, e.g. a rule of a security group. */
    public static String getObjectGuid(String accountId, String parentId, String id) {
        return Joiner.on(':').skipNulls().join(accountId, parentId, id);
    }

    /** Id of a vendor entity qualified by its entity type, e.g. "Vpc:vpc-1". */
    public static String getEntityId(String entityType, String entityId) {
        return entityType == null ? entityId : entityType + ":" + entityId;
    }

    /**
     * Guid of a limit event: the event type, the entity over the limit and the kind of object
     * counted, joined by ':'.
     */
    public static String getLimitEventGuid(String eventType, String entityId, String limitType) {
        return Joiner.on(':').skipNulls().join(eventType, entityId, limitType);
    }

    /** Id of the VRF (logical router) of a VPC, e.g. "vpc-1" gives "vrf-vpc-1". */
    public static String getAWSVRFId(String vpcId) {
        return "vrf-" + vpcId;
    }

    /** Name of the VRF of a VPC, e.g. "prod" gives "prod-vrf". */
    public static String getVRFName(String vpcName) {
        return vpcName + "-vrf";
    }

    /** Id of the gateway routing function of a VPC, e.g. "vpc-1" gives "grf-vpc-1". */
    public static String getAWSGatewayRoutingFunctionId(String vpcId) {
        return "grf-" + vpcId;
    }

    /** Id of the IPsec VPN service of a VPN gateway, e.g. "vgw-1" gives "ipsec-svc-vgw-1". */
    public static String getAWSIPSecVPNServiceId(String vpnGatewayId) {
        return "ipsec-svc-" + vpnGatewayId;
    }

    /** Id of the tunnel port configuration of a VPN connection. */
    public static String getAWSTunnelPortConfigId(String vpnConnectionId) {
        return "tpc-" + vpnConnectionId;
    }

    /** Id of the local (AWS side) endpoint of a VPN connection's tunnel. */
    public static String getAWSIPSecVPNLocalEndpointId(String id) {
        return "ipsec-local-" + id;
    }

    /** Id of the peer (customer gateway side) endpoint of a VPN connection's tunnel. */
    public static String getAWSIPSecVPNPeerEndpointId(String id) {
        return "ipsec-peer-" + id;
    }

    /** Id of the route-based IPsec session between a local and a peer endpoint. */
    public static String getAWSRouteBasedIPSecVPNSessionId(String localEndpointId, String peerEndpointId) {
        return localEndpointId + ":" + peerEndpointId;
    }

    /** Id of a route of a route table, e.g. ("rtb-1", "10.0.0.0/16") gives "rtb-1:10.0.0.0/16". */
    public static String getRouteId(String routeTableId, String destinationCidr) {
        return routeTableId + ":" + destinationCidr;
    }

    /** Name of a route, e.g. ("main", "0.0.0.0/0", "igw-1") gives "main 0.0.0.0/0 via igw-1". */
    public static String getRouteName(String routeTableName, String destinationCidr, String nextHop) {
        return routeTableName + " " + destinationCidr + (nextHop != null ? " via " + nextHop : "");
    }

    /**
     * The account a stored VPC belongs to: the first part of its guid
     * ("account:AWS_VPC:vpc-id"); null for a VPC without a guid.
     */
    public static String getVpcAccountId(IReadSession session, AWSVPC vpc) {
        String guid = vpc.getObjectGuid();
        if (guid == null || guid.indexOf(':') < 0) {
            return null;
        }
        return guid.substring(0, guid.indexOf(':'));
    }

    /**
     * The processors and memory of EC2 instance types, worked out from the type name
     * "family.size": the size gives the vCPUs (large 2, xlarge 4, Nxlarge 4N), the family the
     * memory per vCPU (c 2 GiB, m 4 GiB, r 8 GiB, x 16 GiB; burstable t types by size).
     */
    public static final class InstanceType {

        private InstanceType() {
        }

        /** @return the vCPUs of an instance type, e.g. "m5.2xlarge" gives 8; 0 for an unknown size */
        public static int getNumCPUs(String instanceType) {
            String size = size(instanceType);
            switch (size) {
                case "nano":
                case "micro":
                case "small":
                    return 1;
                case "medium":
                case "large":
                    return 2;
                case "xlarge":
                    return 4;
                default:
                    if (size.endsWith("xlarge")) {
                        try {
                            return 4 * Integer.parseInt(size.substring(0, size.length() - "xlarge".length()));
                        } catch (NumberFormatException e) {
                            return 0;
                        }
                    }
                    return 0;
            }
        }

        /** @return the memory of an instance type in MB, e.g. "m5.large" gives 8192; 0 when unknown */
        public static int getMemory(String instanceType) {
            if (instanceType == null || instanceType.isEmpty()) {
                return 0;
            }
            char family = Character.toLowerCase(instanceType.charAt(0));
            if (family == 't') {
                switch (size(instanceType)) {
                    case "nano":
                        return 512;
                    case "micro":
                        return 1024;
                    case "small":
                        return 2048;
                    case "medium":
                        return 4096;
                    case "large":
                        return 8192;
                    case "xlarge":
                        return 16384;
                    case "2xlarge":
                        return 32768;
                    default:
                        return 0;
                }
            }
            int perCpu;
            switch (family) {
                case 'c':
                    perCpu = 2048;
                    break;
                case 'm':
                    perCpu = 4096;
                    break;
                case 'r':
                    perCpu = 8192;
                    break;
                case 'x':
                    perCpu = 16384;
                    break;
                default:
                    return 0;
            }
            return perCpu * getNumCPUs(instanceType);
        }

        private static String size(String instanceType) {
            if (instanceType == null) {
                return "";
            }
            int dot = instanceType.indexOf('.');
            return dot < 0 ? "" : instanceType.substring(dot + 1).toLowerCase();
        }
    }
}
