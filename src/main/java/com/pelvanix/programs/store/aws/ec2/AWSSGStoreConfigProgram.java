/*
 * Stores AWS security groups through the shared AWS store pipeline. Each group is checked against
 * base rules and skipped until its VPC is already stored. Existing stored objects are reused for
 * updates, and the manager reference points at the account-manager entity derived from the group's
 * account id. Mapping of fields and related messages is delegated to AWSSGMapper.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.pelvanix.model.aws.core.AWSSecurityGroup;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSSGEntity;
import com.pelvanix.model.aws.ec2.core.AWSSecurityGroupExtended;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.aws.BaseAWSStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.mapper.AWSSGMapper;

import java.util.List;

public class AWSSGStoreConfigProgram extends BaseAWSStoreConfigProgram<AWSSGEntity, AWSSecurityGroup> {

  @Override
  protected AWSSecurityGroup getOrCreateDataEntityInstance(AWSSGEntity coreObj, int customerId) {
    // An existing stored object is returned so it can be updated in place; a new instance is
    // created only when none is found.
    AWSSecurityGroup obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
    if (obj != null) {
      return obj;
    }
    return new AWSSecurityGroup();
  }

  @Override
  protected Reference getManagerRef(AWSSGEntity newObj, int customerId) {
    // The account guid is built with a null entity id, so every group in the same account gets the
    // same manager.
    String accountGuid
        = com.pelvanix.model.aws.AWSUtils.getAWSEntityGuid(((AWSEntity)newObj.getVendorObject()).getAccountId(), ObjectType
        .AWS_ACCOUNT_MANAGER, null);
    return sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
  }

  @Override
  protected boolean shouldProcess(AWSSGEntity newObj, int customerId) {
    // Base filtering runs first, and the VPC lookup happens only for objects that pass it.
    boolean shouldProcess = super.shouldProcess(newObj, customerId);
    if (shouldProcess == false)
      return false;

    AWSEntity vendorObj = (AWSEntity)newObj.getVendorObject();
    AWSSecurityGroupExtended awsSecurityGroupExtended
        = com.pelvanix.model.aws.AWSUtils.getAWSSecurityGroup(vendorObj.getEntityData());
    String vpc = awsSecurityGroupExtended.getSecurityGroup().getVpcId();

    try {
      String awsvpcGuid = com.pelvanix.model.aws.AWSUtils.getAWSEntityGuid(vendorObj.getAccountId(), ObjectType
          .AWS_VPC, vpc);

      // A null result means the VPC is not stored yet, and the group is held back so it is never
      // stored without its VPC.
      AWSVPC awsvpc = (AWSVPC) sessionUtils.get(customerId, awsvpcGuid, ObjectType.AWS_VPC, BaseCoreEntity.PropertyName._canonical.name()).get();
      if (awsvpc != null) {
        return true;
      }
      logger.info("Skip storing security group as vpc {} not yet stored for cid {}", awsvpcGuid, customerId);
      return false;

    } catch (Exception e) {
      // Any lookup failure is logged and treated as a skip, so the method falls through to return
      // false.
      logger.info("Could not fetch AWS Vpc for Security Group {}, customerId {}, Skipping security group processing", newObj.getObjectGuid(), customerId, e);
    }
    return false;
  }

  @Override
  protected AWSSGEntity createCoreEntityInstance() {
    return new AWSSGEntity();
  }

  @Override
  protected String getVendorType() {
    return VendorType.aws.name();
  }

  @Override
  protected void storeManagerRef(AWSSGEntity obj, int customerId) {
    Reference reference = getManagerRef(obj, customerId);
    logger.info("Storing VC manager ref {} for {}", reference.getObjectGuid(), obj.getDataObject().getObjectGuid());
    obj.getDataObject().setManager(reference);
  }

  @Override
  protected void doMap(AWSSGEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
    // The mapper receives the session, the executor and the message list, so it works within the
    // same session and message list as this program.
    AWSSGMapper mapper = new AWSSGMapper(obj, session, customerId, executor, sdms);
    mapper.map();
  }
}
