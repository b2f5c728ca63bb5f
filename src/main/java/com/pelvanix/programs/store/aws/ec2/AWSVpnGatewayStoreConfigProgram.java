/*
 * Turns an AWS VPN gateway record from the vendor into stored data objects for one customer, as a
 * store program run by the generic store pipeline. shouldProcess gates the work: it runs the base
 * check, then holds back the gateway until every VPC attached to it is already readable from the
 * session. transform reuses or creates the data object and has the mapper fill it. It returns that
 * object, plus any mapped IPsec VPN service, and appends a create-change command to the shared
 * message list. postExecute later takes VPN connection update events from that list, passes them
 * through ProgramUtils.getFilteredSDMs with the connection change type and trigger name shown,
 * adds them, and hands everything to the base class.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.google.common.collect.Lists;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnGatewayEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpnGatewayExtended;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.mapper.AWSVpnGatewayMapper;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AWSVpnGatewayStoreConfigProgram extends GenericStoreConfigProgram<AWSVpnGatewayEntity> {

	/**
	 * Overwritten on each transform call with that call's customer id, so it holds only the most
	 * recent one.
	 */
	private int customerId;
	private DebugContext ctx = DebugContext.create(this.getClass().getName());
	
	@Override
	protected List<IEntity> transform(AWSVpnGatewayEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        this.customerId = customerId;
        List<IEntity> retObjs = Lists.newArrayList();
		// A data object already stored for this guid is reused, so mapping updates the existing
		// canonical object instead of starting from an empty one.
		AWSVpnGateway dataObj = getOrCreateDataEntityInstance(newObj,customerId);
        // Set on the entity before the mapper is built, so the mapper works on this same instance.
        newObj.setDataObject(dataObj);
        AWSVpnGatewayMapper mapper = new AWSVpnGatewayMapper(newObj, session, customerId, executor, sdms);
        mapper.map();
        // populate intended output objects
        AWSVpnGateway awsVpnGateway = newObj.getDataObject();
        retObjs.add(awsVpnGateway);
        // The mapper may produce no service; only a non-null result is added to the output.
        IEntity service = mapper.mapIPSecVPNService();
        if (service!=null)
        	retObjs.add(service);
        
        // create aws vpn gateway ref
        Reference vpnGatewayRef =
            sessionUtils.createRef(customerId, awsVpnGateway.getObjectGuid(), ObjectType.AWS_VPN_GATEWAY);
        
    	// send command to create AWS VPN Gateway
    	sdms.add(AWSGatewayRoutingFunctionService.getAWSVPNGatewayCreateChangeSDM(vpnGatewayRef, customerId, AWSVpnGatewayStoreConfigProgram.class.getName(), session.getSessionInitTime()));

        // The returned list holds the data object first and then the service, if any; the
        // create-change command is not in it but goes into the caller's sdms list, which is
        // changed in place.
        return retObjs;  
        
	}

	/**
	 * Falls back to a new, empty AWSVpnGateway when the lookup finds nothing for this guid and
	 * entity type.
	 */
	protected AWSVpnGateway getOrCreateDataEntityInstance(AWSVpnGatewayEntity newObj, int customerId) {
		AWSVpnGateway obj = getOldDataObject(newObj,customerId,newObj.getEntityType());
		return obj != null ? obj : new AWSVpnGateway();
	}	

    protected final AWSVpnGateway getOldDataObject(AWSVpnGatewayEntity newObj, int customerId, String type) {

			// Reads the _canonical property of the stored object and casts it; the class comes
			// from the entity's own getDataObjectClass.
			return (AWSVpnGateway) getOldDataObject(newObj.getObjectGuid(), customerId, type, newObj.getDataObjectClass(),BaseCoreEntity.PropertyName._canonical.name());
	}
    
	@Override
	protected boolean shouldStoreVendorEntity() {
		return true;
	}

	@Override
	protected boolean shouldProcess(AWSVpnGatewayEntity newObj, int customerId) {
		// A rejection by the base check ends processing before the vendor data is decoded.
		boolean shouldProcess = super.shouldProcess(newObj, customerId);
		if (!shouldProcess)
			return false;
		
		AWSEntity vendorObj = newObj.getVendorObject();
		AWSVpnGatewayExtended awsVpnGatewayExtended = AWSUtils.getAWSVpnGateway(vendorObj.getEntityData());
		// The VPC ids go into a set, so a VPC listed in several attachments is looked up only
		// once; with no attachments the loop is skipped and the method returns true.
		Set<String> vpcs = awsVpnGatewayExtended.getVpnGateway().getVpcAttachments().stream().map(va-> va.getVpcId()).collect(Collectors.toSet());
		
		// check if every attached vpc has been stored for this customer
		// otherwise skip the vpn gateway until the vpc has been stored
		try {
			for (String vpc: vpcs) {
				// The VPC guid is built from the gateway's own account id, so the lookup only
				// finds a VPC stored under that account.
				String awsvpcGuid = AWSUtils.getAWSEntityGuid(vendorObj.getAccountId(),ObjectType.AWS_VPC,vpc);
				// get() blocks until the session lookup completes; a null result means the VPC has
				// not been stored yet for this customer.
				AWSVPC awsvpc = (AWSVPC)sessionUtils.get(customerId, awsvpcGuid, ObjectType.AWS_VPC, BaseCoreEntity.PropertyName._canonical.name()).get();
				if (awsvpc == null) {
					logger.info("Skip storing vpn gateway as vpc {} not yet stored for cid {}", awsvpcGuid,customerId);
					return false;
				}
			}
		} catch (Exception e) {
			// Any failure, including one thrown by the lookup future, counts like a missing VPC:
			// the gateway is skipped and the exception is only logged.
			logger.info("Could not fetch AWS Vpc for Vpn Gateway {}, customerId {}, Skipping Vpn Gateway Processing",newObj.getObjectGuid(),customerId,e);
            return false;
		}
		
		return true;

		
	}
	
    /**
     * Needs the data object on the entity already, as set in transform; otherwise getDataObject
     * has nothing to receive the reference.
     */
    protected void storeManagerRef(AWSVpnGatewayEntity obj, int customerId) {
        Reference reference = getManagerRef(obj, customerId);
        logger.info("Storing AWS Vpc Peering Connection manager ref {} for {}",
            reference.getObjectGuid(), ((AWSVpnGateway) obj.getDataObject()).getObjectGuid());
        obj.getDataObject().setManager(reference);
    }	

    @Override
    protected Reference getManagerRef(AWSVpnGatewayEntity newObj, int customerId) {
        // The guid is built from the account id with a null entity id, so every gateway in the
        // same account points to the same account manager reference.
        String accountGuid = AWSUtils.getAWSEntityGuid(newObj.getVendorObject().getAccountId(),
            ObjectType.AWS_ACCOUNT_MANAGER, null);

        return sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

	
    @Override
    protected void storeVendorEntity(AWSVpnGatewayEntity entity, String property, long timeStamp, ConfigKey key) {
    	// Only logs; no vendor entity is written by this program.
    	logger.info("Skipping storage of AWS vendor entity {}",entity.getObjectGuid());
    }

	@Override
	protected AWSVpnGatewayEntity createCoreEntityInstance() {
		return new AWSVpnGatewayEntity();
	}

	@Override
	protected String getVendorType() {
        return VendorType.aws.name();
	}
	
    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // Working on a copy leaves the caller's list untouched; all original messages are kept.
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList(sdms);
      
        // forward vpn gateway connection update events to the L3 graph trigger
        List<SelfDescribingMessageDO> l3TriggerEventSDMs =
            ProgramUtils.getFilteredSDMs(sdms, s -> s != null && "com.pelvanix.model.change".equals(s.getType())
                    && EventUtils.isVpnGatewayVpnConnectionUpdateEvent(EventUtils.getChangeEvent(s)),
                "com.pelvanix.model.change.AwsVpnGatewayConnectionChange", "L3GraphTrigger");
        // The trigger messages are added after the originals, so the base postExecute sees both.
        retSdms.addAll(l3TriggerEventSDMs);

        return super.postExecute(retSdms); 
         
    }

	

}
