/*
 * Stores AWS internet gateways as data entities. shouldProcess first applies the base checks, then
 * rejects any gateway whose attached VPCs are not yet stored, so a gateway is stored only after
 * all of its VPCs. transform reuses the previously stored data object when one exists, lets the
 * mapper fill it in, and returns it as the only entity. The manager reference points to the
 * account manager of the gateway's account. shouldStoreVendorEntity returns true, while the
 * storeVendorEntity override only logs.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.amazonaws.services.ec2.model.InternetGatewayAttachment;
import com.google.common.collect.Lists;
import com.pelvanix.model.aws.AWSUtils;
import com.pelvanix.model.aws.core.AWSInternetGateway;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSInternetGatewayEntity;
import com.pelvanix.model.aws.ec2.core.AWSInternetGatewayExtended;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.mapper.AWSInternetGatewayMapper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AWSInternetGatewayStoreConfigProgram extends GenericStoreConfigProgram<AWSInternetGatewayEntity> {

    private DebugContext ctx = DebugContext.create(getClass().getName());

    @Override
    protected List<IEntity> transform(AWSInternetGatewayEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> retObjs = Lists.newArrayList();

        // The data object is attached before mapping, so the mapper fills either the stored
        // instance or a new one through the core entity.
        AWSInternetGateway dataObj = getOrCreateDataEntityInstance(newObj, customerId);
        newObj.setDataObject(dataObj);
        AWSInternetGatewayMapper mapper = new AWSInternetGatewayMapper(newObj, session, customerId, executor, sdms);
        mapper.map();

        // The result is read back from the core entity after mapping, so whatever data object it
        // holds at that point is what gets returned.
        AWSInternetGateway internetGateway = (AWSInternetGateway) newObj.getDataObject();
        retObjs.add(internetGateway);

        return retObjs;
    }

    protected AWSInternetGateway getOrCreateDataEntityInstance(AWSInternetGatewayEntity newObj, int customerId) {
        // The lookup goes by guid in the canonical property. A null result means the gateway was
        // never stored, so an empty instance is created.
        AWSInternetGateway obj = getOldDataObject(newObj, customerId, newObj.getEntityType());
        return (obj != null) ? obj : new AWSInternetGateway();
    }

    protected final AWSInternetGateway getOldDataObject(AWSInternetGatewayEntity newObj, int customerId, String type) {
        return (AWSInternetGateway) getOldDataObject(newObj.getObjectGuid(), customerId, type, newObj.getDataObjectClass(),
                BaseCoreEntity.PropertyName._canonical.name());
    }

    @Override
    protected boolean shouldStoreVendorEntity() {
        return true;
    }

    @Override
    protected boolean shouldProcess(AWSInternetGatewayEntity coreEntity, int customerId) {
        boolean shouldProcess = super.shouldProcess(coreEntity, customerId);

        if (!shouldProcess) {
            return false;
        }

        AWSEntity vendorObj = (AWSEntity) coreEntity.getVendorObject();
        AWSInternetGatewayExtended internetGatewayExtended = AWSUtils.getAWSInternetGateway(vendorObj.getEntityData());
        // VPC ids are gathered into a set, so several attachments to one VPC are checked once. A
        // gateway with no attachments skips the loop and is processed.
        final Set<String> vpcs = internetGatewayExtended.getInternetGateway().getAttachments().stream()
                .map(InternetGatewayAttachment::getVpcId)
                .collect(Collectors.toSet());

        try {
            for (String vpc : vpcs) {
                String awsvpcGuid = AWSUtils.getAWSEntityGuid(vendorObj.getAccountId(), ObjectType.AWS_VPC, vpc);
                AWSVPC awsvpc = (AWSVPC) sessionUtils.get(customerId, awsvpcGuid, ObjectType.AWS_VPC, BaseCoreEntity.PropertyName._canonical.name()).get();
                // The first missing VPC stops the check. The gateway is not stored this time and
                // is left to a later message.
                if (awsvpc == null) {
                    logger.info("Skip storing internet gateway as vpc {} not yet stored for cid {}",
                            awsvpcGuid, customerId);
                    return false;
                }
            }
        } catch (Exception e) {
            logger.info("Could not fetch AWS Vpc for Internet Gateway {}, customerId {}, Skipping Internet Gateway Processing",
                    coreEntity.getObjectGuid(), customerId, e);
            return false;
        }

        return true;
    }

    /**
     * The manager reference is set on the data object, which must already be an AWSInternetGateway
     * attached to the core entity.
     */
    protected void storeManagerRef(AWSInternetGatewayEntity obj, int customerId) {
        Reference reference = getManagerRef(obj, customerId);
        logger.info("Storing AWS Vpc Peering Connection manager ref {} for {}", reference.getObjectGuid(), ((AWSInternetGateway)obj.getDataObject()).getObjectGuid());
        ((AWSInternetGateway) obj.getDataObject()).setManager(reference);
    }

    @Override
    protected Reference getManagerRef(AWSInternetGatewayEntity newObj, int customerId) {
        // The entity id is null, so the account-manager guid depends only on the account id. This
        // is the same guid that AWSManagerStoreConfigProgram uses for the account.
        String accountGuid = AWSUtils.getAWSEntityGuid(((AWSEntity) newObj.getVendorObject()).getAccountId(),
                ObjectType.AWS_ACCOUNT_MANAGER, null);
        return sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
    }

    @Override
    protected void storeVendorEntity(AWSInternetGatewayEntity entity, String propertyName, long timestamp, ConfigKey key) {
        logger.info("Skipping storage of AWS vendor entity {}", entity.getObjectGuid());
    }

    @Override
    protected AWSInternetGatewayEntity createCoreEntityInstance() {
        return new AWSInternetGatewayEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.aws.name();
    }

    @Override
    public List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        // This only delegates to the base implementation.
        return super.postExecute(sdms);
    }
}
