/*
 * Maps distributed-firewall apply events whose anchor is a VM. After the parent resolves the host,
 * the VM is found through the "vnic" metadata property: its prefix forms an IdAssociation GUID,
 * the association must hold exactly one VM, and that VM is loaded at the event's time. The VM, its
 * security groups and its layer-2 networks are stored on the event and added as related entities
 * together with host and cluster, and only the VM becomes the anchor. A missing association or VM
 * raises AnchorMissingException; any other failure in the lookups is wrapped in RuntimeException.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.DistributedFirewallApplyVMEvent;
import com.pelvanix.model.core.events.DistributedFirewallEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

public class DistributedFirewallApplyVMEventMapper extends DistributedFirewallEventMapper<DistributedFirewallApplyVMEvent> {

    public DistributedFirewallApplyVMEventMapper(ConfigStore configStore) {
        super(configStore);
    }

    @Override
    protected DistributedFirewallEvent createEvent(ObjectType objectType) {
        // The objectType chosen by the base class is passed on to the event.
        return new DistributedFirewallApplyVMEvent(objectType);
    }

    @Override
    protected void updateEvent(DistributedFirewallEvent event, SystemEvent systemEvent, int customerId,
                               String vcManagerId) {
        super.updateEvent(event, systemEvent, customerId, vcManagerId);
        // createEvent in this class always builds a DistributedFirewallApplyVMEvent, so for events
        // made by map this cast holds.
        DistributedFirewallApplyVMEvent vmEvent = (DistributedFirewallApplyVMEvent) event;
        // Without a bag or a "vnic" property this class adds no related or anchor entities; only
        // the host and cluster set by the parent remain.
        if (vmEvent.getBag() != null) {
            String value = event.getBag().getProperty("vnic");
            if (value != null) {
                // Drops everything from the last '.', e.g. "abc-1.4000" gives "abc-1"; a value
                // with no '.' makes substring(0, -1) throw StringIndexOutOfBoundsException before
                // the try block, so it is not wrapped.
                String uuid = value.substring(0, value.lastIndexOf('.'));
                String objectGuid = IdAssociationEntity.getObjectGuid(uuid, ObjectType.VM, vcManagerId);
                logger.info("Looking for IdAssociation with GUID {}", objectGuid);
                try {
                    // Looks up the association as of the event's aligned timestamp.
                    Optional<IdAssociationEntity> entityOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId,
                            configStore, objectGuid, IdAssociationEntity.ENTITY_TYPE, IdAssociationEntity.class,
                            event.getTimestampInMs());
                    if (!entityOp.isPresent()) {
                        throw new AnchorMissingException(anchorMissingMessage(systemEvent, objectGuid));
                    }
                    IdAssociationEntity idAssociationEntity = entityOp.get();
                    int vmCount = idAssociationEntity.getAssociatedEntities().size();
                    // Exactly one VM is required; 0 or 2 throws here, and the catch below wraps it
                    // in a second RuntimeException.
                    if (vmCount > 1 || vmCount == 0) {
                        throw new RuntimeException(String.format("Invalid VM size %d in IdAssociation", vmCount));
                    }
                    Reference vmRef = idAssociationEntity.getAssociatedEntities().iterator().next();
                    // get() blocks on the async lookup; its checked exceptions are wrapped by the
                    // catch below.
                    Optional<VirtualMachineData> op = ConfigStoreUtils.retrieveCanonicalObjectAsyncOptional(configStore,
                            vmRef.getModelKey(), VirtualMachineData.class, event.getTimestampInMs()).get();
                    if (!op.isPresent()) {
                        throw new AnchorMissingException(anchorMissingMessage(systemEvent, vmRef.getObjectGuid()));
                    }
                    logger.info("Found VM for mk {}", vmRef.getModelKey());
                    VirtualMachineData vm = op.get();
                    vmEvent.setVm(Reference.createCanonicalRef(vm));
                    vmEvent.setSecurityGroups(vm.getSecurityGroups());
                    // The session is opened at the event's timestamp, so the layer-2 networks
                    // reflect configuration at that time.
                    IReadSession session = SessionFactory.getInstance().getReadSession(configStore, event.getTimestampInMs());
                    VmwareUtils vmwareUtils = new VmwareUtils(session);
                    vmEvent.setLayer2Networks(vmwareUtils.getL2Networks(vm));

                    // Related entities are added only after every lookup has succeeded.
                    event.addRelatedEntity(event.getHost());
                    event.addRelatedEntity(event.getCluster());
                    event.addRelatedEntity(((DistributedFirewallApplyVMEvent) event).getVm());
                    event.addRelatedEntities(((DistributedFirewallApplyVMEvent) event).getSecurityGroups());
                    event.addRelatedEntities(((DistributedFirewallApplyVMEvent) event).getLayer2Networks());

                    // Unlike the host mapper, the host is only related here; the VM is the anchor.
                    event.addAnchorEntity(((DistributedFirewallApplyVMEvent) event).getVm());
                } catch (Exception e) {
                    // AnchorMissingException reaches the caller unwrapped; any other exception,
                    // checked or not, is wrapped in RuntimeException.
                    Throwables.propagateIfInstanceOf(e, AnchorMissingException.class);
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
