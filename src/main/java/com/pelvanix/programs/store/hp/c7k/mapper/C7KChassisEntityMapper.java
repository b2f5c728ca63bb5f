/*
 * Shared base for the chassis mappers. Its constructor stamps the data object's vendor id from the
 * vendor entity type and id. Its helpers give subclasses object-id assignment, the chassis-manager
 * reference, and get-or-create for switch ports, which subclasses call from map() before storing
 * through the session.
 */
package com.pelvanix.programs.store.hp.c7k.mapper;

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

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class C7KChassisEntityMapper<T extends BaseCoreEntity> extends AbstractModelObjectMapper<T> {

    /**
     * The logger name is a fixed package prefix plus the runtime subclass's simple name, so each
     * concrete mapper logs under its own name.
     */
    public final Logger logger = LoggerFactory
            .getLogger("com.pelvanix.model.hp.c7k.mapper." + this.getClass().getSimpleName());

    protected C7KChassisEntityMapper(T coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        // The vendor object must be a UCSEntity, otherwise the cast throws. The vendor id is set
        // here, before any subclass map() runs, so subclasses can read it from the data object
        // later.
        UCSEntity vendorObject = (UCSEntity) coreObj.getVendorObject();
        String entityId = CiscoUtils.getEntityId(vendorObject.getEntityType(), vendorObject.getEntityId());
        coreObj.getDataObject().setVendorId(entityId);
    }

    protected void setModelKey(BaseDataEntity entity) {
        try {
            // The config store returns a future of a Pair, and only its left element, the numeric
            // object id, is used. That id, together with the customer id, builds the entity's
            // model key, and any failure is rethrown unchecked.
            long objectId = (Long) ((Pair) session
                    .getConfigStore()
                    .getOrCreateObjectIdWithStatus(customerId, entity.getObjectGuid())
                    .get())
                    .getLeft();
            CiscoUtils.setModelKey(entity, customerId, objectId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected final void updateManagerRef(BaseDataEntity entity, UCSEntityModel obj, int customerId) {
        UCSEntity vendorObject = (UCSEntity) obj.getVendorObject();
        // The hostname-as-guid scheme is the same one the store program uses when it creates the
        // manager, so this reference resolves to that object.
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        logger.info("Storing HP Chassis manager ref {} for {}", managerId,
                ((UCSEntityData) obj.getDataObject()).getObjectGuid());
        entity.setManager(sessionUtils.createRefWithName(customerId, managerId, ObjectType.HP_CHASSIS_MANAGER,
                managerId));
    }

    protected SwitchPort getORCreateSwitchPort(String spGuid) throws Exception {
        SwitchPort sp = (SwitchPort) sessionUtils.get(customerId, spGuid, ObjectType.SWITCH_PORT,
                BaseCoreEntity.PropertyName._canonical.name())
                .get();
        // A found port has its subtype overwritten to STANDARD_SWITCH_PORT. A new port gets that
        // subtype, its guid and a model key. Neither case is stored here, so the caller must store
        // the port.
        if (sp != null) {
            sp.setObjectSubTypesEnum(new ObjectType[] { ObjectType.STANDARD_SWITCH_PORT });
        } else {
            sp = new SwitchPort();
            sp.setObjectSubTypesEnum(new ObjectType[] { ObjectType.STANDARD_SWITCH_PORT });
            sp.setObjectGuid(spGuid);
            setModelKey(sp);
        }
        return sp;
    }

}
