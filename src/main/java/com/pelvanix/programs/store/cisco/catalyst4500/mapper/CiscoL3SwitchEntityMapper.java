/*
 * Base class for the Catalyst 4500 mappers that turn one switch entity's raw output into model
 * objects. The constructor sets the data object's vendor id from the entity type and id through
 * CiscoUtils.getEntityId, so every subclass starts with it already set. Subclasses then use three
 * helpers: isEmpty guards content, updateManagerRef attaches a manager reference keyed by the
 * extracted hostname, and getDevice loads a stored canonical device by guid.
 */
package com.pelvanix.programs.store.cisco.catalyst4500.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CiscoL3SwitchEntityMapper<T extends BaseCoreEntity> extends AbstractModelObjectMapper<T> {

    /**
     * The logger name ends with the runtime subclass's simple name, so each concrete mapper logs
     * under its own category.
     */
    public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.cisco.4500.mapper." + this.getClass().getSimpleName());

    protected CiscoL3SwitchEntityMapper(T coreObj, ISession session,
                                        int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        // The core object must carry a vendor object of the catalyst4500 class and a non-null data
        // object. Otherwise the cast or the setVendorId call throws during construction.
        CiscoL3SwitchEntity vendorObject = (CiscoL3SwitchEntity) coreObj.getVendorObject();
        String entityId = CiscoUtils.getEntityId(vendorObject.getEntityType(), vendorObject.getEntityId());
        coreObj.getDataObject().setVendorId(entityId);
    }

    /**
     * Uses StringUtils.isEmpty, so null and "" count as empty but whitespace-only content does
     * not. The method returns true with a warning in the empty case and false otherwise.
     */
    protected boolean isEmpty(String content, String entityType, String entityId) {
        if (StringUtils.isEmpty(content)) {
            logger.warn("Content for entity {} type {} missing", entityId, entityType);
            return true;
        }
        return false;
    }

    /**
     * Derives the hostname the same way the store program does, so this reference resolves to the
     * manager that program creates.
     */
    protected final void updateManagerRef(BaseDataEntity entity,
                                          com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity obj, int customerId) {
        CiscoL3SwitchEntity vendorObject = (CiscoL3SwitchEntity) obj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Storing L3 Switch manager ref {} for {}", managerId, ((CiscoL3SwitchEntityData) obj.getDataObject()).getObjectGuid());
        entity.setManager(sessionUtils.createRefWithName(customerId, managerId, ObjectType.L3SWITCH_MANAGER, managerId));
    }

    /**
     * Returns null both when nothing is stored under the guid and when the lookup throws; in the
     * second case the exception is only logged, so callers must null-check the result.
     */
    protected CiscoL3SwitchDevice getDevice(String guid) {
        CiscoL3SwitchDevice device = null;
        try {
            device = (CiscoL3SwitchDevice) sessionUtils.get(customerId, guid, ObjectType.CISCO_L3SWITCH_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
        } catch (Exception ex){
            CommonUtils.logException(logger, ex, "Couldn't get device from store with guid "+guid);
        }
        return device;
    }
}
