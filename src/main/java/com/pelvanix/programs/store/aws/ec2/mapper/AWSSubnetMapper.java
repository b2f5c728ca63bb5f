/*
 * Fills an AWS subnet data object from its vendor record for a store program. map decodes the
 * entity data, applies tags and name, then copies ids, zone, state, free address count and CIDR.
 * It also builds references to the VPC and route table. The route table id comes from the extended
 * record, not from the Subnet itself. The guid is set last, so a failure partway leaves the object
 * filled only up to that step, and the error is wrapped as a RuntimeException naming the object
 * guid.
 */
package com.pelvanix.programs.store.aws.ec2.mapper;

import com.amazonaws.services.ec2.model.Subnet;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSSubnet;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSSubnetEntity;
import com.pelvanix.model.aws.ec2.core.AWSSubnetExtended;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.session.ISession;

import java.util.List;

public class AWSSubnetMapper extends AbstractAWSMapper<AWSSubnetEntity> {
    public AWSSubnetMapper(AWSSubnetEntity coreObj, ISession session, int customerId, ListeningExecutorService executor,
   			List<SelfDescribingMessageDO> sdms) {
			super(coreObj, session, customerId, executor, sdms);
		}

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
        AWSEntity vendorObj = coreObj.getVendorObject();
        AWSSubnet dataObj = coreObj.getDataObject();

        String accountId = vendorObj.getAccountId();
        try {
            AWSSubnetExtended subnetExtended = AWSUtils.getAWSSubnet(vendorObj.getEntityData());
            Subnet subnet = subnetExtended.getSubnet();
            
            // Set Tags and Name
            AWSUtils.setAWSTagsAndName(dataObj, subnet.getSubnetId(), subnet.getTags(), session, customerId, logger);

            // The subnet id serves as asset identifier, subnet id and vendor id alike.
            dataObj.setAssetIdentifier(subnet.getSubnetId());

            dataObj.setSubnetId(subnet.getSubnetId());
            dataObj.setVendorId(subnet.getSubnetId());

            // Set VPC ref for AWS Subnet
            Reference vpcRef = sessionUtils.createRef(customerId,
                AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPC, subnet.getVpcId()), ObjectType.AWS_VPC);
            dataObj.setVpc(vpcRef);
            
            dataObj.setAvailabilityZone(subnet.getAvailabilityZone());
            String routeTableId  = subnetExtended.getRouteTableId();
            // The route table guid is built from the account id and the id held in the extended
            // record, so the reference depends on that id being carried alongside the subnet.
            Reference routeTableRef = sessionUtils.createRef(customerId,
                    AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ROUTE_TABLE, routeTableId), ObjectType.AWS_ROUTE_TABLE);
                dataObj.setRouteTable(routeTableRef);
            
            // Stored as reported by the vendor data, 0 when it reports none.
            dataObj.setAvailableIpCount(subnet.getAvailableIpAddressCount() == null ? 0 : subnet.getAvailableIpAddressCount());
            
            dataObj.setState(subnet.getState());
       
            
            dataObj.setCidr(IpAddress.createFromCidr(subnet.getCidrBlock(), IPAddressType.SUBNET));

            // AWS Subnet Guid
            String subnetGuid = AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_SUBNET, subnet.getSubnetId());
            // The guid combines the account id and subnet id, matching how
            // AWSInternetGatewayMapper derives guids for its own type.
            dataObj.setObjectGuid(subnetGuid);

        } catch (Exception e) {
            // Runtime exceptions propagate unchanged; checked ones are wrapped with the object
            // guid below.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException("Error in mapping vendor object " + coreObj.getObjectGuid(), e);
        }
    }


}
