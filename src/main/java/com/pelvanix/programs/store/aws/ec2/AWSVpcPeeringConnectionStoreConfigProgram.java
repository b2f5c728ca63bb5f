/*
 * Stores AWS VPC peering connections through AWSVpcPeeringConnectionMapper, reusing any previously
 * stored data object and attaching an account-manager reference. A data object still without a
 * GUID after mapping is not stored. After execution, postExecute scans the outgoing change
 * messages and appends a flow-context create message for each new peering connection. It then
 * hands the combined list to the base postExecute.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSVpcPeeringConnection;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSVpcPeeringConnectionEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.layer3.AWSFlowContextService;
import com.pelvanix.programs.store.aws.BaseAWSStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.mapper.AWSVpcPeeringConnectionMapper;

import java.util.List;

public class AWSVpcPeeringConnectionStoreConfigProgram extends
        BaseAWSStoreConfigProgram<AWSVpcPeeringConnectionEntity, AWSVpcPeeringConnection> {

    @Override
    protected void doMap(AWSVpcPeeringConnectionEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // The mapper fills the entity's data object from the vendor payload, using the shared
        // session and executor.
        AWSVpcPeeringConnectionMapper mapper = new AWSVpcPeeringConnectionMapper(obj, session, customerId, executor, sdms);
        mapper.map();
    }

    @Override
    protected AWSVpcPeeringConnection getOrCreateDataEntityInstance(AWSVpcPeeringConnectionEntity newObj,
                                                                    int customerId) {
        AWSVpcPeeringConnection obj = this.getOldDataObject(newObj, customerId, newObj.getEntityType());
        // Reusing the stored object means mapping works on the existing peering connection rather
        // than on a fresh one.
        return obj != null ? obj : new AWSVpcPeeringConnection();
    }

    @Override
    protected void storeManagerRef(AWSVpcPeeringConnectionEntity obj, int customerId) {
        Reference reference = getManagerRef(obj, customerId);
        this.logger.info("Storing AWS Vpc Peering Connection manager ref {} for {}", reference.getObjectGuid(), obj.getDataObject().getObjectGuid());
        obj.getDataObject().setManager(reference);
    }

    @Override
    protected Reference getManagerRef(AWSVpcPeeringConnectionEntity newObj, int customerId) {
        String accountGuid = AWSUtils.getAWSEntityGuid(((AWSEntity) newObj.getVendorObject()).getAccountId(), ObjectType.AWS_ACCOUNT_MANAGER, null);
        return this.sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

    @Override
    protected AWSVpcPeeringConnectionEntity createCoreEntityInstance() {
        return new AWSVpcPeeringConnectionEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }

    @Override
    protected boolean doStoreDataObject(AWSVpcPeeringConnectionEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
        // A data object whose GUID is still null is dropped: false is returned and the base store
        // is not called.
        if (obj.getDataObject().getObjectGuid() == null) {
            return false;
        } else {
            return super.doStoreDataObject(obj, customerId, sdms);
        }
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // The copy keeps every incoming message first, and new ones are appended after them. The
        // loop reads the original list, so messages added here are not rescanned.
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList(sdms);
        for (SelfDescribingMessageDO sdm : sdms) {
            if (sdm.getType().equals("com.pelvanix.model.change")) {
                // One change message can carry several payloads, and each is parsed as its own
                // ChangeEvent.
                for (ByteString payload : sdm.getPayloadsList()) {
                    try {
                        ChangeEvent changeEvent = ChangeEvent.newBuilder().mergeFrom(payload).build();
                        //Send out sdm for vpc peering connections
                        if (changeEvent.hasEventType() && changeEvent.hasModelKey() && changeEvent.getEventType() == ChangeEventType.CREATE) {
                            // Only CREATE events that have a model key get here, and the customer
                            // id is taken from that key, not from the session.
                            ModelKey vpcPeeringConnectionMk = new ModelKey(changeEvent.getModelKey());
                            int ot = vpcPeeringConnectionMk.getObjectType();
                            int customerId = vpcPeeringConnectionMk.getCustomerId();
                            // object type code of vpc peering connections
                            if (ot == ObjectType.AWS_VPC_PEERING_CONNECTION_VALUE) {
                                // For example, a change message holding a CREATE for a peering
                                // connection and an UPDATE for a VPC adds exactly one message. It
                                // is built from the connection's reference, this class name and
                                // the session start time.
                                Reference vpcPeeringConnectionRef = new Reference(vpcPeeringConnectionMk);
                                retSdms.add(AWSFlowContextService.getAWSVpcPeeringConnectionCreateChangeSdm(vpcPeeringConnectionRef, customerId,
                                            AWSVpcPeeringConnectionStoreConfigProgram.class.getName(), session.getSessionInitTime()));
                                }
                            }
                    } catch (Exception e){
                        // A payload that fails to parse is logged and skipped; the remaining
                        // payloads and messages are still processed.
                        logger.error("Error during postExecute: ", e);
                    }
                }
            }
        }
        // The base postExecute receives the original messages plus the added create messages.
        return super.postExecute(retSdms);
    }
}
