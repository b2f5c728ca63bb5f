/*
 * Shared base for the HCX store programs: it turns off vendor-entity storage, reports the vendor
 * type as vmware, and builds the HCX manager reference from the hostname in each entity's manager
 * id. transform does no mapping itself. It sets managerId and a per-customer HcxProgramUtils, then
 * returns an empty mutable list, so subclasses call it first, read those fields and add their
 * entities to the list.
 */
package com.pelvanix.programs.store.vmware.hcx;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.hcx.core.BaseHcxCoreEntity;
import com.pelvanix.model.hybridity.vmware.hcx.HcxGuidCreator;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.hcx.core.HcxBaseEntity;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.hcx.utils.HcxProgramUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.List;

public abstract class BaseHcxStoreConfigProgram extends GenericStoreConfigProgram<BaseHcxCoreEntity> {
  /**
   * Hostname part of the current entity's manager id; both transform and getManagerRef overwrite
   * it, so it reflects the last entity handled.
   */
  protected String managerId;

  protected static Gson gson = CommonUtils.getGsonBuilder().create();
  protected HcxProgramUtils utils;

  @Override
  protected boolean shouldStoreVendorEntity() {
    //Do not store vendor entities
    return false;
  }

  @Override
  protected Reference getManagerRef(BaseHcxCoreEntity newObj, int customerId) {
    HcxBaseEntity vendorObject = newObj.getVendorObject();
    managerId = CommonUtils.extractHostname(vendorObject.getManagerId());

    // The manager hostname is passed as both identifiers, so the GUID depends only on the
    // hostname.
    String hcxManagerGuid = getGuidCreator().getGuid(ObjectType.HCX_MANAGER, managerId, managerId);
    return sessionUtils.createRefWithName(customerId, hcxManagerGuid, ObjectType.HCX_MANAGER, managerId);
  }

  @Override
  protected void storeVendorEntity(BaseHcxCoreEntity entity, String propertyName, long timestamp,
                                   ConfigKey key) {
    // no-op for HCX
    // Do not store vendor entities
  }

  @Override
  protected List<IEntity> transform(BaseHcxCoreEntity newObj, int customerId,
                                    List<SelfDescribingMessageDO> sdms) {
    this.managerId = CommonUtils.extractHostname(newObj.getVendorObject().getManagerId());
    this.utils = new HcxProgramUtils(customerId, session);
    List<IEntity> entities = Lists.newArrayList();
    return entities;
  }

  @Override
  protected BaseHcxCoreEntity createCoreEntityInstance() {
    return new BaseHcxCoreEntity();
  }

  @Override
  protected String getVendorType() {
    return VendorType.vmware.name();
  }

  protected HcxGuidCreator getGuidCreator() {
    return new HcxGuidCreator();
  }
}
