/*
 * Base for mappers that turn a vendor entity wrapped in a UCS core model into stored model
 * objects. The constructor sets the data object's vendor id from the entity type and id, so it is
 * in place before any subclass code runs. Subclasses use updateManagerRef to point an entity at
 * the manager named by the host part of the entity's manager id. They use getORCreateSwitchPort to
 * load or build a standard switch port by guid, getVal to pull the value out of a "key: value"
 * text line, and isEmpty to warn about missing content.
 */
package com.pelvanix.programs.store.hp.oneview;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.ucs.UCSEntityData;
import com.pelvanix.model.cisco.ucs.UCSEntity;
import com.pelvanix.model.cisco.ucs.core.UCSEntityModel;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HPOVEntityMapper<T extends BaseCoreEntity> extends AbstractModelObjectMapper<T> {
    public final Logger logger = LoggerFactory.getLogger(HPOVEntityMapper.class);

    protected HPOVEntityMapper(T coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        // The cast assumes the vendor object is a UCSEntity; any other type fails with
        // ClassCastException during construction.
        UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
        String entityId = CiscoUtils.getEntityId(vendorObject.getEntityType(), vendorObject.getEntityId());
        // Set in the constructor so subclass map methods can read it, as the enclosure mapper does
        // when it copies it onto the chassis.
        coreObj.getDataObject().setVendorId(entityId);
    }

    protected final void updateManagerRef(BaseDataEntity entity, UCSEntityModel obj, int customerId) {
        UCSEntity vendorObject = (UCSEntity) obj.getVendorObject();
        // Only the host part of the manager id is kept, and that one string serves as both the key
        // and the name of the reference, matching the key the store program uses for the manager
        // object.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Storing HPOV manager ref {} for {}", managerId,
                ((UCSEntityData) obj.getDataObject()).getObjectGuid());
        entity.setManager(sessionUtils.createRefWithName(customerId, managerId, ObjectType.HP_ONEVIEW_MANAGER,
                managerId));
    }

    protected SwitchPort getORCreateSwitchPort(String spGuid) throws Exception {
        // The lookup returns a future and get() blocks until it completes.
        SwitchPort sp = (SwitchPort) sessionUtils.get(customerId, spGuid,
                ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (sp != null) {
            // An existing port is given the standard switch port subtype as well, so both branches
            // return a port typed the same way.
            sp.setObjectSubTypesEnum(new ObjectType[]{ ObjectType.STANDARD_SWITCH_PORT });
        } else {
            sp = new SwitchPort();
            sp.setObjectSubTypesEnum(new ObjectType[]{ ObjectType.STANDARD_SWITCH_PORT });
            sp.setObjectGuid(spGuid);
            // A new port gets its model key here but is not stored; the caller must store it.
            sp.setModelKey(sessionUtils.getOrCreateModelKey(customerId, spGuid, ObjectType.SWITCH_PORT));
        }
        return sp;
    }

    /**
     * Only the first colon splits, so for the line "  \"serial\": \"ABC-1\"," the part after it is
     * trimmed and loses quotes and commas, giving ABC-1. A line with no colon has index -1, so the
     * whole line is cleaned and returned. A line ending at the colon returns null.
     */
    public static String getVal(String keyColonVal) {
        final int index = keyColonVal.indexOf(":");
        if (keyColonVal.length() > (index + 1)) {
            return keyColonVal.substring(index + 1).trim().replace("\"", "").replace(",", "");
        }
        return null;
    }

    protected boolean isEmpty(String content, String entityType, String entityId) {
        // Null and empty content both count as missing and are logged with the entity's id and
        // type.
        if (StringUtils.isEmpty(content)) {
            logger.warn("Content for entity {} type {} missing", entityId, entityType);
            return true;
        }
        return false;
    }
}
