/*
 * After the generic reference mapping, checks a realized BGP neighbor and, when it has no BGP
 * connections left, appends a delete SDM for it to the same list.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.RealizedBGPNeighbor;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.GenericReferenceMapperStoreProgram;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.List;

public class BgpConnectionReferenceMapper extends GenericReferenceMapperStoreProgram {

    @Override
    protected void postProcess(IEntity entity, List<SelfDescribingMessageDO> sdms, ISession session) {
        // The inherited SDMs are added first, so the delete comes after them in sdms.
        super.postProcess(entity, sdms, session);
        // The entity must be a RealizedBGPNeighbor with a non-null connection collection.
        RealizedBGPNeighbor bgpNeighbor = (RealizedBGPNeighbor) entity;
        logger.info("No. of BGP Connections of {} is {} ", bgpNeighbor.getObjectGuid(),
                    bgpNeighbor.getBgpConnections().size());
        if (bgpNeighbor.getBgpConnections().size() == 0) {
            logger.info("Sending delete SDM for {} ", bgpNeighbor.getObjectGuid());
            InventoryUtils inventoryUtils = new InventoryUtils(session);
            sdms.add(inventoryUtils.generateDeleteSDM(entity.getModelKey(),
                                BgpConnectionReferenceMapper.class.getName(),
                                entity.getObjectGuid()));
        }
    }
}
