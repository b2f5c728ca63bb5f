/*
 * Base class for the N1K mappers. The constructor stamps the core object's data object with a
 * vendor id built from the vendor entity type and id. Subclasses also get a guard against empty
 * content and a blocking lookup of the canonical N1KSwitchManager by guid.
 */
package com.pelvanix.programs.store.cisco.n1k.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.N1KSwitchManager;
import com.pelvanix.model.cisco.n5k.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent class for all N1K mappers
 *
 * @param <T> - Core class type for mapping
 */
public abstract class CiscoN1KSwitchEntityMapper<T extends BaseCoreEntity> extends AbstractModelObjectMapper<T> {

    public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.cisco.4500.mapper." + this.getClass().getSimpleName());

    /**
     * Abstract mapper constructor.
     *
     * @param coreObj       object of the core entity
     * @param session       session
     * @param customerId    customer ID
     * @param executor      executor service
     */
    protected CiscoN1KSwitchEntityMapper(T coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        // The cast requires the vendor object to be the cisco.n5k N5KEntity type, and
        // getDataObject must already be non-null for the setVendorId call.
        N5KEntity vendorObject = (N5KEntity) coreObj.getVendorObject();
        String entityId = CiscoUtils.getEntityId(vendorObject.getEntityType(), vendorObject.getEntityId());
        coreObj.getDataObject().setVendorId(entityId);
    }

    /**
     * Returns true and logs a warning when data is null or empty; type and id appear only in that
     * message.
     */
    protected boolean isEmpty(String data, String type, String id) {
        if (StringUtils.isEmpty(data)) {
            logger.warn("Content for entity {} type {} missing", id, type);
            return true;
        }
        return false;
    }


    protected N1KSwitchManager getN1KSwitchManager(String guid) throws Exception {

        // Blocks until the future from sessionUtils.get completes; callers treat a null result as
        // a missing manager.
        return (N1KSwitchManager) sessionUtils.get(customerId, guid, ObjectType.N1KSWITCH_MANAGER, BaseCoreEntity.PropertyName._canonical.name()).get();


    }
}
