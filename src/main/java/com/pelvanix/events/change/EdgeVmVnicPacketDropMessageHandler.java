/*
 * Opens and closes packet-drop events anchored on a vnic whose virtual machine has an edge role,
 * driven by threshold-exceeded messages. handleOpen resolves the vnic, its VM, the VM's first role
 * that is an NSX-T transport node or edge device, and the anchor metric. It then builds a
 * PacketDropEvent linked to those entities and opens it under a bookmark key made from the vnic
 * model key and the event type number. handleClose rebuilds that key from the message's anchor
 * model key and closes the events under it, so both methods must derive the key the same way. Each
 * call creates its own EventManager from the config store.
 */
package com.pelvanix.events.change;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.PacketDropEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.events.EventManager;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Handler for EdgeVmVnicPacketDrop message handler
 */
public class EdgeVmVnicPacketDropMessageHandler extends GenericPacketDropMessageHandler {

    /**
     * The anchor entity type is fixed to the VNIC object type name, and the caller supplies only
     * the event type.
     */
    public EdgeVmVnicPacketDropMessageHandler(ObjectType eventType) {
        super(eventType, ObjectType.VNIC.name());

    }

    @Override
    protected void handleClose(ThresholdExceededEventMessage thresholdExceededEventMessage,
                               ConfigStore configStore,
                               long time) throws Exception{

        logger.info("Closing {} for {} with modelkey {}", eventType.name(), anchorEntityType,
                thresholdExceededEventMessage.getAnchorEntityMk());

        //get the entity associated
        ModelKey anchorEntityMk = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());

        EventManager eventManager = new EventManager(configStore);

        // The key must match the one handleOpen builds from the same model key and event type
        // number, or the close would not reach the opened event.
        String evtBookmarkKey = makeBookmarkKey(anchorEntityMk, eventType.getNumber());
        eventManager.closeEvents(anchorEntityMk.getCustomerId(), getNamespace(),
                evtBookmarkKey, time, strategy, true);

    }

    @Override
    protected void handleOpen(ThresholdExceededEventMessage thresholdExceededEventMessage,
                              ConfigStore configStore,
                              long time) throws Exception{

        logger.info("Processing ThresholdExceededEventMessage- {} for {} - {}",
                eventType.name(), anchorEntityType, thresholdExceededEventMessage.getAnchorEntityMk());

        // Entities are read as of the message time, not the current time.
        EntitySource source = new EntitySource(time,configStore);
        EventManager eventManager = new EventManager(configStore);

        //get the entity from the threshold exceeded msg
        ModelKey vnicMk = ModelKey.create(thresholdExceededEventMessage.getAnchorEntityMk());
        int customerId = vnicMk.getCustomerId();
        // The lookup asks for the canonical property and blocks on get(). A missing vnic is logged
        // and produces no event.
        IEntity entity = source.get(vnicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (entity == null) {
            logger.error("Couldn't find vnic - {} to raise {} event", vnicMk, eventType.name());
            return;
        }
        // The cast assumes the anchor model key names a Vnic, so any other entity type throws
        // ClassCastException here.
        Vnic anchorVnic = (Vnic)entity;

        // The VM reference is needed both to find the edge role and as the event's device, so
        // without it no event is raised.
        if (anchorVnic.getVirtualMachine() == null) {
            logger.error("Not raising {} for vnic - {}, as vm is not set", eventType.name(), vnicMk);
            return;
        }
        //get the vm of the vnic
        VirtualMachineData vm = (VirtualMachineData) source.get(anchorVnic.getVirtualMachine().getModelKey()).get();
        if (vm == null) {
            logger.info("Couldn't get vm - {}. Not raising event - {}", vnicMk, eventType.name());
            return;
        }
        logger.info("event - {}, vnic - {}, vm - {} , vm.roles - {}", eventType.name(), vnicMk, vm.getModelKey(),
                vm.getRoles().stream().map(reference -> reference.getModelKey().getKey()).collect(Collectors.joining(",")));
        /*
        - check for edge role. If edge role not found return
         */
        List<Reference> edgeNodes = vm.getRoles().stream().filter(reference ->
                                        reference.getModelKey().getObjectType() == ObjectType.NSXT_TRANSPORT_NODE_VALUE ||
                                        reference.getModelKey().getObjectType() == ObjectType.EDGE_DEVICE_VALUE)
                                             .collect(Collectors.toList());
        // Only roles whose model key object type is NSXT_TRANSPORT_NODE or EDGE_DEVICE count. A VM
        // with no such role gets a warning and no event.
        if (NullOrEmpty.isTrue(edgeNodes)) {

            logger.warn("Edge Role is not set in vm - {} for vnic - {}", vm.getModelKey(), vnicMk);
            return;

        }

        //get the edge device
        IEntity edgeDevice = source.get(edgeNodes.get(0).getModelKey()).get();
        // Only the first matching role is fetched, even when the VM has several.
        if (edgeDevice == null) {

            logger.error("Edge Device - {} couldn't be fetched for vnic - {}", edgeNodes.get(0).getModelKey(), vnicMk);
            return;

        }

        Reference manager = anchorVnic.getManager();
        ThresholdExceededEventMessage.Metric metric = null;
        // No break is taken, so if several metrics are flagged as anchor, the last one in the list
        // is used.
        for (ThresholdExceededEventMessage.Metric currMetric: thresholdExceededEventMessage.getMetricList()) {

            if (currMetric.getAnchor()) {

                metric = currMetric;

            }

        }

        // A message with no anchor metric cannot supply a name, an observed value or a threshold,
        // so no event is raised.
        if (metric == null) {

            logger.error("Metric is null for edge vm - {} and vnic - {}. Can't raise - {} event.", vm.getModelKey(), vnicMk, eventType.name());
            return;

        }

        PacketDropEvent rootEvt = createPacketDropEvent(vnicMk, anchorVnic.getName(), manager,
                                                        metric.getName(), metric.getObserved(),
                                                        metric.getThreshold(), time, "sourceId", this.eventType);

        // The related entities are the edge device (as a canonical ref), the VM, the VM's manager
        // and the edge device's manager, and the VM is also set as the device.
        rootEvt.addRelatedEntity(Reference.createCanonicalRef(edgeDevice));
        rootEvt.addRelatedEntity(anchorVnic.getVirtualMachine());
        rootEvt.addRelatedEntity(vm.getManager());
        rootEvt.setDevice(anchorVnic.getVirtualMachine());
        rootEvt.addRelatedEntity(edgeDevice.getManager());
        // This is built the same way handleClose builds its key, which lets a later close find
        // this event.
        String rootEvtBookmarkKey = makeBookmarkKey(vnicMk, eventType.getNumber());

        logger.info("Opening {} with eventManager for anchor {} with modelkey {}", this.eventType,
                     anchorVnic.getName(), vnicMk.getKey());
        eventManager.openEvent(customerId, getNamespace(), rootEvtBookmarkKey, rootEvt, true);

    }
}
