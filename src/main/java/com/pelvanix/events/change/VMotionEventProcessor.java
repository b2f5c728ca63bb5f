/*
 * Turns an UPDATE change on the _denorm property group into a VMotionEvent when the configured
 * property change records a host move. The old and new values are parsed as host model keys. A
 * processed result holding one event is returned, relating the VM and both hosts and anchored on
 * the VM. Every other case returns SKIP_RESULT without touching out.
 */
package com.pelvanix.events.change;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.VMotionEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VMotionEventProcessor extends BaseChangeEventProcessor {

    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel,
            List<SelfDescribingMessageDO> out) {

        final ProcessorResult result = new ProcessorResult();
        // Only UPDATE events on the _denorm group qualify. Creates, deletes and changes to other
        // property groups are skipped.
        if (!(changeEvent.getEventType() == ChangeEventType.UPDATE && changeEvent.getPropertyGroup()
                .equals(BaseCoreEntity.PropertyName._denorm.name()))) {
            return ProcessorResult.SKIP_RESULT;
        }

        PropertyChange change = selectConfiguredPropertyChange(changeEvent);

        // A null here means the change event carries no change for getPropertyPath(), so there is
        // nothing to derive a move from.
        if (change == null) {
            logger.warn("Mandatory prop path {} not found ", getPropertyPath());
            return ProcessorResult.SKIP_RESULT;
        }

        VMotionEvent event = new VMotionEvent();

        // An empty old or new value yields a null reference. The check below turns that into a
        // skip, since a move needs both a source and a destination host.
        Reference prevHostRef = StringUtils.isEmpty(change.getOldValue()) ? null : new Reference(ModelKey.create(change.getOldValue()));
        Reference currHostRef = StringUtils.isEmpty(change.getNewValue()) ? null : new Reference(ModelKey.create(change.getNewValue()));
        String msg;
        if (prevHostRef == null || currHostRef == null) {
            logger.warn("Prev {} or curr {} host are null - invalid change for VMotion - skipping {} ", prevHostRef, currHostRef, changeEvent.getModelKey());
            return ProcessorResult.SKIP_RESULT;
        }

        Reference entityRef = new Reference(ModelKey.create(changeEvent.getModelKey()));
        msg = "VM Host changed";

        Set<Reference> related = new HashSet<>();
        related.add(entityRef);
        if (prevHostRef != null) {
            event.setPrevHost(prevHostRef);
            related.add(prevHostRef);
        }
        if (currHostRef != null) {
            event.setCurrHost(currHostRef);
            related.add(currHostRef);
        }

        // check if there is no actual change
        if (currHostRef != null && prevHostRef != null &&
                currHostRef.getModelKey().equals(prevHostRef.getModelKey())) {
            // For example, an old value and a new value that parse to the same model key would
            // otherwise produce an event with identical previous and current hosts.
            logger.warn("Spurious change {} not raising event ", ChangeEventProcessorUtils.getEventMessage(event));
            return ProcessorResult.SKIP_RESULT;
        }

        // The anchor set holds only the VM reference. The related set is a HashSet of the VM and
        // both hosts. The event time is the change's new timestamp.
        updateBaseEventFields(event, related, ImmutableSet.of(entityRef), msg, ObjectType.CHANGE, changeEvent.getNewTimestamp());
        event.setVm(entityRef);
        logger.info(ChangeEventProcessorUtils.getEventMessage(event));
        result.setResult(ProcessorResult.Result.PROCESSED);
        result.addEvent(event);
        result.addProcessedPropertyPath(getPropertyPath());

        return result;

    }
}
