/*
 * Updates the connection and registration status of a compute manager that is already stored. The
 * GUID is rebuilt from the entity id and the manager hostname, the canonical object is read as of
 * currentTime, and the Base64 entity data is decoded as ComputeManagerStatus. The updated object
 * is returned, and events from NSXTStatusStoreUtil are appended to the caller's sdms list. If no
 * compute manager is stored, nothing is returned and no event is raised. Errors are logged and
 * rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.ComputeManagerStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NSXTComputeManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class NSXTComputeManagerStatusStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        final List<IEntity> ret = new ArrayList<>();
        final NSXTEntity nsxtEntity = newObj.getVendorObject();

        try {
            final String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            String cmGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_COMPUTE_MANAGER, nsxtEntity.getEntityId(), managerId);
            Optional<NSXTComputeManager> cmOpt = ConfigStoreUtils.retrieveObject(customerId, configStore, cmGuid,
                "com.pelvanix.model.core.NSXTComputeManager.config", BaseCoreEntity.PropertyName._canonical.name(),
                NSXTComputeManager.class, currentTime);

            // The payload is decoded only when the object exists, so bad data for an unknown
            // compute manager never raises an error.
            if(cmOpt.isPresent()) {
                NSXTComputeManager computeManager = cmOpt.get();
                ComputeManagerStatus computeManagerStatus = ComputeManagerStatus
                                                                .parseFrom(Base64.getDecoder().decode(nsxtEntity.getEntityData()));

                // Both status strings are stored with surrounding whitespace trimmed.
                computeManager.setConnectionStatus(computeManagerStatus.getConnectionStatus().trim());
                computeManager.setRegistrationStatus(computeManagerStatus.getRegistrationStatus().trim());

                NSXTStatusStoreUtil util = new NSXTStatusStoreUtil();

                ret.add(computeManager);
                // The events are anchored on the compute manager's model key and on the key of the
                // NSX-T manager referenced from the stored object.
                sdms.addAll(util.raiseEventForComputeManagerStatus(computeManagerStatus, computeManager.getModelKey(),
                                                                   computeManager.getManager().getModelKey(), currentTime));
            }

            return ret;
        } catch(Exception e) {
            logger.error("Error in processing NSX-T Compute Manager status", e);
            throw Throwables.propagate(e);
        }
    }
}
