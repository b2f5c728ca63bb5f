/*
 * Emits an entity-discovery event when a change event reports a created entity and the data model
 * says its object type should produce one. The new event refers to the created entity, takes the
 * change's new timestamp and copies any audit log entries. Other event types, and object types the
 * data model rejects, yield the shared skip result.
 */
package com.pelvanix.events.change;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.EntityDiscoveryChangeEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;

public class CreateChangeEventProcessor extends BaseChangeEventProcessor {

    @Override
    public ProcessorResult process(
            ChangeEvent changeEvent,
            ConfigStore configStore,
            DataModel dataModel,
            List<SelfDescribingMessageDO> out) {
        ProcessorResult result = new ProcessorResult();
        if(changeEvent.getEventType() == ChangeEventType.CREATE ) {
            ModelKey entityMk = ModelKey.create(changeEvent.getModelKey());
            // The model key stores the object type as its enum number, converted back to the enum
            // here.
            ObjectType oType =  ObjectType.forNumber(entityMk.getObjectType());
            if(!dataModel.shouldCreateChangeEvent(oType))
                return ProcessorResult.SKIP_RESULT;
            EntityDiscoveryChangeEvent event = new EntityDiscoveryChangeEvent();
            Reference entityRef = new Reference(entityMk);
            updateBaseEventFields(event,
                    ImmutableSet.of(entityRef),
                    ImmutableSet.of(entityRef),
                    String.format("Entity type %s discovered", getOTDisplayName(oType)),
                    ObjectType.CHANGE,
                    changeEvent.getNewTimestamp());
            event.setEntity(entityRef);
            //Check and populate auditLogInfo, if any
            event.setAuditLogInfo(AuditLogUtils.transformAuditLogTransferObjectToEntity(changeEvent.getAuditLogsList()));
            logger.info(ChangeEventProcessorUtils.getEventMessage(event));
            // No property path is recorded; for creates the caller keeps the events of every
            // PROCESSED result, so none is needed.
            result.setResult(ProcessorResult.Result.PROCESSED);
            result.addEvent(event);
            return result;
        }
        return ProcessorResult.SKIP_RESULT;
    }
}
