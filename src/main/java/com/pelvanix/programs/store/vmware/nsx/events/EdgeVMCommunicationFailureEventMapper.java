/*
 * Maps edge VM communication failure events. The object id is turned into a VM GUID and the VM is
 * looked up at the event's aligned timestamp; it becomes the edge VM and an anchor, preceded by
 * its logical-router role reference when the VM has one. A missing VM skips the event with
 * AnchorMissingException, and other lookup failures are wrapped in RuntimeException.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineDataHelper;
import com.pelvanix.model.core.events.EdgeVMCommunicationFailureEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

public class EdgeVMCommunicationFailureEventMapper extends BaseSystemEventMapper<EdgeVMCommunicationFailureEvent> {


    public EdgeVMCommunicationFailureEventMapper(ConfigStore configStore) {
        super(configStore);
    }

    @Override
    protected EdgeVMCommunicationFailureEvent createEvent(ObjectType objectType) {
        // objectType is ignored; the event class is fixed.
        return new EdgeVMCommunicationFailureEvent();
    }

    @Override
    protected void updateEvent(EdgeVMCommunicationFailureEvent event, SystemEvent systemEvent, int customerId, String vcManagerId) {
        String objectId = systemEvent.getObjectId();
        // A null or empty object id leaves the event with no edge VM and no anchors from this
        // method.
        if (NullOrEmpty.isFalse(objectId)) {
            String guid = VMwareModelUtils.getObjectGuid(objectId, vcManagerId);
            logger.info("Looking for VM with GUID {}", guid);
            try {
                Optional<VirtualMachineData> op = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, guid,
                        "com.pelvanix.model.core.VirtualMachineData.config", VirtualMachineData.class, event.getTimestampInMs());
                if (!op.isPresent()) {
                    throw new AnchorMissingException(anchorMissingMessage(systemEvent, guid));
                }
                logger.info("Found VM for GUID {}", guid);
                VirtualMachineData vm = op.get();
                event.setEdgeVM(Reference.createCanonicalRef(vm));

                // The router reference comes from the VM's roles; when it is null only the VM is
                // added below.
                Reference routerRef = VirtualMachineDataHelper.getRole(vm.getRoles(), ObjectType.LOGICAL_ROUTER);
                if (routerRef != null) {
                    // The router is added before the VM, so it comes first among the anchors this
                    // method adds.
                    event.addRelatedEntity(routerRef);
                    event.addAnchorEntity(routerRef);
                }
                event.addRelatedEntity(event.getEdgeVM());
                event.addAnchorEntity(event.getEdgeVM());
            } catch (Exception e) {
                // Anchor misses reach the caller unwrapped; every other exception is wrapped in
                // RuntimeException.
                Throwables.propagateIfInstanceOf(e, AnchorMissingException.class);
                throw new RuntimeException(e);
            }
        }
    }
}
