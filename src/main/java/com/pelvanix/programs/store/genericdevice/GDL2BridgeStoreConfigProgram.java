/*
 * Stores a generic-device layer-2 bridge as a core `L2Bridge`. The core bridge is fetched or
 * created from the customer, the raw manager ID and the bridged VLAN IDs. It then gets its manager
 * reference and vendor name, and is stored. After storing, every layer-2 network it bridges is
 * updated to point back at it. The result is a one-element list holding the core bridge.
 */
package com.pelvanix.programs.store.genericdevice;

import com.google.common.base.Stopwatch;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.genericdevice.L2Bridge;
import com.pelvanix.model.genericdevice.core.GDL2BridgeCoreEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.layer2.L2BridgeUtils;
import com.pelvanix.storage.DebugContext;

import java.util.ArrayList;
import java.util.List;

public class GDL2BridgeStoreConfigProgram extends BaseGDStoreConfigProgram<GDL2BridgeCoreEntity> {

    @Override
    protected List<IEntity> transform(GDL2BridgeCoreEntity newObj, int customerId, List<SelfDescribingMessageDO>
        listOtherSDMs) {
        Stopwatch timer = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getCprops().getFqdn(), customerId);
        List<IEntity> ret = new ArrayList<>();
        try {
            L2Bridge gdL2Bridge = newObj.getVendorObject();
            // This is the raw manager ID from cprops, used to find the bridge, whereas
            // `getManagerRef` below uses only the hostname extracted from it.
            String managerId = gdL2Bridge.getCprops().getManagerId();
            //-- Create or retrieve L2 Bridge
            com.pelvanix.model.core.L2Bridge coreL2Bridge = L2BridgeUtils.getOrCreateL2Bridge(customerId, managerId, gdL2Bridge.getVlanIdsList
                (), session);
            // These fields are set after get-or-create, so an existing bridge has its manager and
            // vendor name overwritten on each run.
            coreL2Bridge.setManager(getManagerRef(newObj, customerId));
            coreL2Bridge.setVendorId(gdL2Bridge.getCprops().getName());
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), coreL2Bridge, DebugContext.create(this.getClass().getCanonicalName()));
            // Runs after the store above, so the networks are updated with a reference to a bridge
            // that has already been written.
            L2BridgeUtils.updateAllL2NetworkWithBridgeRef(customerId, session, coreL2Bridge);
            // On success the list always holds exactly this one entity. On failure nothing is
            // returned because the exception is rethrown.
            ret.add(coreL2Bridge);
            logger.info("Returning core l2 bridge with guid {} and l2n references {}", coreL2Bridge.getObjectGuid(),
                coreL2Bridge.getBridgedVlanL2NetworkRefs());
        } catch (Exception e) {
            // Any failure is logged and rethrown, because the bridge may already have been stored
            // before a later step failed.
            logger.error("Failure while parsing L2Bridge information", e);
            throw new RuntimeException(e);
        }
        return ret;
    }


    @Override
    protected GDL2BridgeCoreEntity createCoreEntityInstance() {
        // Supplies the empty core entity instance that the generic store program fills for this
        // bridge type.
        return new GDL2BridgeCoreEntity();
    }
}
