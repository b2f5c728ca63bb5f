/*
 * Common base for N5K mappers. It gives each subclass a logger named after that subclass and
 * rewrites the data object's vendor id at construction. It also offers a check that logs a warning
 * when an entity's content is missing.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.n5k.N5KEntity;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.programs.store.mapper.AbstractModelObjectMapper;
import com.pelvanix.storage.session.ISession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CiscoN5KEntityMapper<T extends BaseCoreEntity> extends AbstractModelObjectMapper<T> {
    /**
     * The logger name uses the subclass name, e.g.
     * "com.pelvanix.model.cisco.n5k.mapper.CdpNeighborsMapper".
     */
    public final Logger logger = LoggerFactory.getLogger("com.pelvanix.model.cisco.n5k.mapper." + getClass().getSimpleName());

    protected CiscoN5KEntityMapper(T coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        // The cast assumes the vendor object is an N5KEntity; any other type fails here with a
        // ClassCastException.
        N5KEntity entity = (N5KEntity) coreObj.getVendorObject();
        String vendorId = CiscoUtils.getEntityId(entity.getEntityType(), entity.getEntityId());
        // Overwrites whatever vendor id the data object held with one derived from entity type and
        // id, before any subclass constructor body runs.
        coreObj.getDataObject().setVendorId(vendorId);
    }

    /**
     * True for null or "" content, after logging a warning; whitespace-only content counts as
     * present.
     */
    protected boolean isEmpty(String content, String entityType, String entityId) {
        if (StringUtils.isEmpty(content)) {
            logger.warn("Content for entity {} type {} missing", entityId, entityType);
            return true;
        }
        return false;
    }
}
