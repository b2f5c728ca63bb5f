/*
 * Maps one VPC peering connection from the stored vendor payload onto its data object. map() sets
 * the guid and identifiers from the peering connection id, copies the status code and message, and
 * points the manager at the account-level manager. It links the accepter and requester VPCs and
 * applies the tags and name. Any checked failure is rethrown as a RuntimeException carrying the
 * vendor object guid.
 */
package com.pelvanix.programs.store.aws.ec2.mapper;

import com.amazonaws.services.ec2.model.VpcPeeringConnection;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSVpcPeeringConnection;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpcPeeringConnectionEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpcPeeringConnectionExtended;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.session.ISession;

import java.util.List;

public class AWSVpcPeeringConnectionMapper extends AbstractAWSMapper<AWSVpcPeeringConnectionEntity> {

	public AWSVpcPeeringConnectionMapper(AWSVpcPeeringConnectionEntity coreObj, ISession session, int customerId,ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms){
		super(coreObj, session, customerId, executor,sdms);
	}

	@Override
	public void map(){	
		logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
		AWSEntity vendorObj  = coreObj.getVendorObject();
		AWSVpcPeeringConnection dataObj = coreObj.getDataObject();		

		try{			
			AWSVpcPeeringConnectionExtended peeringConnectionExtended = AWSUtils.getAWSVpcPeeringConnection(vendorObj.getEntityData());
			VpcPeeringConnection vpcPeeringConnection = peeringConnectionExtended.getVpcPeeringConnection();			
			String accountId = vendorObj.getAccountId();
			// Guid, asset identifier, vendor id and peering id are all derived from the same
			// peering connection id.
			dataObj.setObjectGuid(AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_VPC_PEERING_CONNECTION, vpcPeeringConnection.getVpcPeeringConnectionId()));
			dataObj.setAssetIdentifier(vpcPeeringConnection.getVpcPeeringConnectionId());			
			dataObj.setVpcPeeringConnectionId(vpcPeeringConnection.getVpcPeeringConnectionId());			
			dataObj.setVendorId(vpcPeeringConnection.getVpcPeeringConnectionId());			
			dataObj.setStatusCode(vpcPeeringConnection.getStatus().getCode());
			dataObj.setStatusMessage(vpcPeeringConnection.getStatus().getMessage());
			// The id part is null, so the manager guid depends only on the account.
			dataObj.setManager(sessionUtils.createRef(customerId, AWSUtils.getAWSEntityGuid(accountId, ObjectType.AWS_ACCOUNT_MANAGER, null), ObjectType.AWS_ACCOUNT_MANAGER));
			
				// Each side's VPC guid uses that side's owner account, not the mapper's account,
				// so a peer VPC in another account resolves under its own owner.
				Reference acceptorVpcRef = sessionUtils.createRef(
						customerId,
						AWSUtils.getAWSEntityGuid(vpcPeeringConnection.getAccepterVpcInfo().getOwnerId(), ObjectType.AWS_VPC, vpcPeeringConnection.getAccepterVpcInfo().getVpcId()),
						ObjectType.AWS_VPC);
		
				Reference requesterVpcRef = sessionUtils.createRef(
						customerId,
						AWSUtils.getAWSEntityGuid(vpcPeeringConnection.getRequesterVpcInfo().getOwnerId(), ObjectType.AWS_VPC, vpcPeeringConnection.getRequesterVpcInfo().getVpcId()),
						ObjectType.AWS_VPC);
		
				dataObj.setAcceptorVpc(acceptorVpcRef);
				dataObj.setRequesterVpc(requesterVpcRef);
				AWSUtils.setAWSTagsAndName(dataObj, vpcPeeringConnection.getVpcPeeringConnectionId(), vpcPeeringConnection.getTags(), session, customerId, logger);
						
			
		}
		catch(Exception e){
			// Runtime exceptions are rethrown unchanged; checked ones are wrapped with the object
			// guid.
			Throwables.propagateIfInstanceOf(e, RuntimeException.class);
			throw new RuntimeException("Error in mapping vendor object " + coreObj.getObjectGuid(), e);
		}
		
	}


}
