/*
 * Handles threshold-exceeded messages whose anchor is a node file system. It supplies three hooks
 * of AbstractThresholdExceededEventMessageHandler: one builds a metric event for the given object
 * type, one fills it with the file system's total and with references to its device and that
 * device's manager, and one builds the message text. The device is treated as an NSX controller,
 * and when the controller points to a VM that resolves, the VM and its manager are added as well.
 */
package com.pelvanix.events.change;

import com.pelvanix.metrics.threshold.ThresholdExceededEventMessage;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NodeFileSystem;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.events.ThresholdExceededBaseEvent;
import com.pelvanix.model.core.events.ThresholdExceededMetricEvent;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntitySource;
import com.pelvanix.model.vmware.nsx.core.NSXController;

/**
 * Event dispatcher for {@link com.pelvanix.metrics.threshold.ThresholdExceededEventMessage}
 * related to {@link com.pelvanix.model.core.NodeFileSystem} entities of NSX_CONTROLLER nodes.
 * This handler not only opens events for the NodeFileSystem, but also creates links to the
 * parent NSX Controller and its parent VM.
 */
public class NSXControllerFSEventThresholdHandler extends AbstractThresholdExceededEventMessageHandler {

    public NSXControllerFSEventThresholdHandler(DataModel dataModel) {
        super(dataModel);
    }

    @Override
    protected ThresholdExceededBaseEvent createEvent(ObjectType eventObjectType, ThresholdExceededEventMessage.Metric metric) {
        return new ThresholdExceededMetricEvent(eventObjectType);
    }

    @Override
    protected boolean addRelatedEntities(IEntity entity, EntitySource source, ThresholdExceededBaseEvent event,
                                         ObjectType eventType) throws Exception {
        // Both casts assume the anchor is a NodeFileSystem and the event is the
        // ThresholdExceededMetricEvent built by createEvent; any other type throws
        // ClassCastException.
        NodeFileSystem fileSystem = (NodeFileSystem) entity;
        ThresholdExceededMetricEvent rootEvt = (ThresholdExceededMetricEvent) event;

        rootEvt.setBaseValue(fileSystem.getTotal());

        logger.info("Opening NSXControllerFSEventThresholdHandler with eventManager for {} with modelkey {} metric name {}",
                fileSystem.getName(), entity.getModelKey(), event.getMetricName());


        // The device is looked up through its canonical property. If it does not resolve, no
        // related entities are added, but the method still reports success.
        IEntity device = source.get(fileSystem.getDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                .get();

        if (device != null ){
            rootEvt.addRelatedEntity(Reference.createCanonicalRefWithName(device));
            rootEvt.addRelatedEntity(device.getManager());

            // Add NSX Controller reference
            NSXController nsxController = (NSXController) device;
            Reference ctrVM = nsxController.getVm();
            // The VM lookup is skipped when the controller has no VM reference, or when that
            // reference has no model key.
            if (ctrVM != null && ctrVM.getModelKey() != null){

                VirtualMachineData vm = source.<VirtualMachineData>get(ctrVM.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();

                // Add VM Reference
                if (vm != null) {
                    rootEvt.addRelatedEntity(Reference.createCanonicalRefWithName(vm));
                    rootEvt.addRelatedEntity(vm.getManager());
                }
            }
        }
        return true;
    }

    @Override
    protected String getMessage(IEntity entity, ThresholdExceededEventMessage.Metric metric) {
        // %.2f prints the threshold with two decimals and %% prints a literal percent sign, so a
        // value of 85.5 shows as "85.50 %".
        return String.format("Metric %s for %s receded the threshold value of %.2f %%",
                getMetricName(metric), entity.getName(), trimDecimal(metric.getThreshold(), 2));
    }
}
