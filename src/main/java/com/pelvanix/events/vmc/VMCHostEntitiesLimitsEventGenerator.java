/*
 * Runs the VMC limit checks for an anchor entity against its manager rather than against the
 * anchor itself. getManagerEntity supplies the manager. shouldProcess passes that manager to the
 * parent class's checks, and getRelatedEntities combines the parent's related keys for it with the
 * anchor's own key.
 */
package com.pelvanix.events.vmc;

import com.pelvanix.events.EntityLimitEventInfo;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMCHostEntitiesLimitsEventGenerator extends VMCEntitiesLimitsEventGenerator {

    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(VMCHostEntitiesLimitsEventGenerator.class.getName());

    /**
     * @brief Instance constructor initializing the session
     *
     * @param session
     */
    public VMCHostEntitiesLimitsEventGenerator(IReadSession session) {
        super(session);
    }


    @Override
    public boolean shouldProcess(IEntity anchorEntity, ObjectType ot, EntityLimitEventInfo limitEventInfo) throws Exception {

        // Limits are evaluated against the manager of the anchor entity

        IEntity managerEntity = this.getManagerEntity(anchorEntity);
        // A missing manager ends processing with a warning, so the parent's type checks never
        // receive null.
        if (null == managerEntity) {
            logger.warn("Not processing limits for object type {} since manager of anchor entity {} does not exist", ot, anchorEntity.getModelKey());
            return false;
        }

        return super.shouldProcess(managerEntity, ot, limitEventInfo);
    }

    @Override
    public List<ModelKey> getRelatedEntities(IEntity anchorEntity) throws Exception {
        List<ModelKey> relatedEntities = new ArrayList<>();

        IEntity managerEntity = getManagerEntity(anchorEntity);

        // The anchor key is appended after the parent's entries: a VMC vCenter manager with its
        // SDDC set yields the SDDC key, then the base keys, then the anchor key.
        relatedEntities.addAll(super.getRelatedEntities(managerEntity));
        relatedEntities.add(anchorEntity.getModelKey());

        return relatedEntities;
    }

}
