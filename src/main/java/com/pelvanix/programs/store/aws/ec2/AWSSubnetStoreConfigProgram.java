/*
 * Stores AWS subnets through the shared AWS store pipeline. Existing stored subnets are reused for
 * updates, and the manager reference points at the account-manager entity built from the subnet's
 * account id. Field mapping is delegated to AWSSubnetMapper. Storing is refused when the mapped
 * data object has no guid.
 */
package com.pelvanix.programs.store.aws.ec2;

import com.pelvanix.model.aws.core.AWSSubnet;
import com.pelvanix.model.aws.ec2.AWSEntity;
import com.pelvanix.model.aws.ec2.core.AWSSubnetEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.aws.BaseAWSStoreConfigProgram;
import com.pelvanix.programs.store.aws.ec2.mapper.AWSSubnetMapper;

import java.util.List;

public class AWSSubnetStoreConfigProgram extends BaseAWSStoreConfigProgram<AWSSubnetEntity, AWSSubnet> {

  @Override
  protected void doMap(AWSSubnetEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
    AWSSubnetMapper mapper = new AWSSubnetMapper(obj, session, customerId, executor, sdms);
    mapper.map();
  }

  @Override
  protected AWSSubnet getOrCreateDataEntityInstance(AWSSubnetEntity coreObj, int customerId) {
    AWSSubnet obj = getOldDataObject(coreObj, customerId, coreObj.getEntityType());
    // Returns the previously stored subnet when one exists so the update reuses it; otherwise a
    // fresh instance is created.
    return obj != null ? obj : new AWSSubnet();
  }

  @Override
  protected void storeManagerRef(AWSSubnetEntity obj, int customerId) {
    Reference reference = getManagerRef(obj, customerId);
    logger.info("Storing AWS Subnet manager ref {} for {}", reference.getObjectGuid(), obj.getDataObject().getObjectGuid());
    obj.getDataObject().setManager(reference);
  }

  @Override
  protected Reference getManagerRef(AWSSubnetEntity newObj, int customerId) {
    // The guid is built from the account id with a null entity id, so all subnets in one account
    // share a single manager reference.
    String accountGuid
        = com.pelvanix.model.aws.AWSUtils.getAWSEntityGuid(((AWSEntity)newObj.getVendorObject()).getAccountId(), ObjectType
        .AWS_ACCOUNT_MANAGER, null);
    return sessionUtils.createRef(customerId, accountGuid, ObjectType.AWS_ACCOUNT_MANAGER);
  }

  @Override
  protected AWSSubnetEntity createCoreEntityInstance() {
    return new AWSSubnetEntity();
  }

  @Override
  protected String getVendorType() {
    return VendorType.aws.name();
  }

  @Override
  protected boolean doStoreDataObject(AWSSubnetEntity obj, int customerId, List<SelfDescribingMessageDO> sdms) {
    // A data object whose guid is still null is not stored. Returning false here stops the base
    // store from running.
    if (obj.getDataObject().getObjectGuid() == null)
      return false;

    return super.doStoreDataObject(obj, customerId, sdms);
  }
}
