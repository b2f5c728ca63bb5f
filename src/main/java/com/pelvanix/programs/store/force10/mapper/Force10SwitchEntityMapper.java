/*
 * Base for Force10 switch mappers: at construction it rewrites the vendor id of the core object's
 * data from the vendor entity type and id, and it offers a check for missing entity text and a
 * helper that points an entity at its L3 switch manager.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.force10.Force10Entity;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Force10SwitchEntityMapper<T extends BaseCoreEntity> extends
    AbstractModelObjectMapper<T> {

  /**
   * The name ends with the runtime subclass's simple name, so each mapper logs under its own name.
   */
  public final Logger logger = LoggerFactory
      .getLogger("com.pelvanix.model.cisco.4500.mapper." + getClass().getSimpleName());

  protected Force10SwitchEntityMapper(T coreObj, ISession session, int customerId,
      ListeningExecutorService executor) {
    super(coreObj, session, customerId, executor);
    // The vendor object must be a Force10Entity or this cast fails; the vendor id is set before
    // any map() call can run.
    final Force10Entity vendorObject = (Force10Entity) coreObj.getVendorObject();
    String entityId = CiscoUtils
        .getForce10EntityId(vendorObject.getEntityType(), vendorObject.getEntityId());
    coreObj.getDataObject().setVendorId(entityId);
  }

  protected boolean isEmpty(String content, String entityType, String entityId) {
    // True for null or zero-length text; text of only spaces counts as present.
    if (StringUtils.isEmpty(content)) {
      logger.warn("Content for entity {} type {} missing", entityId, entityType);
      return true;
    }
    return false;
  }

  protected final void updateManagerRef(BaseDataEntity entity, Force10SwitchEntity obj,
      int customerId) {
    Force10Entity vendorObject = (Force10Entity) obj.getVendorObject();
    // Only the host name taken from the manager id is used, as both the GUID and the name of the
    // manager reference.
    String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
    logger.info("Storing L3 Switch manager ref {} for {}", managerId,
        ((CiscoL3SwitchEntityData) obj.getDataObject()).getObjectGuid());
    entity.setManager(sessionUtils
        .createRefWithName(customerId, managerId,
            ObjectType.L3SWITCH_MANAGER, managerId));
  }
}
