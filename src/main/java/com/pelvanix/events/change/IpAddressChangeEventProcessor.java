/*
 * Builds an IP-change event for a server from a denormalized update, listing which IP addresses
 * were added to and removed from its collection. Each entry of the matching property change is
 * text-format protobuf and is parsed into an IpAddress. An event in which nothing was added or
 * removed is skipped.
 */
package com.pelvanix.events.change;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.protobuf.TextFormat;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.IpAddressChangeEvent;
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

public class IpAddressChangeEventProcessor extends BaseChangeEventProcessor {
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore
        configStore, DataModel dataModel, List<SelfDescribingMessageDO> out) {

        ProcessorResult result = new ProcessorResult();
        // Only UPDATE events in the _denorm group are considered; all others return SKIP_RESULT.
        if (changeEvent.getEventType() == ChangeEventType.UPDATE && changeEvent.getPropertyGroup()
            .equals(BaseCoreEntity.PropertyName._denorm.name())) {
            IpAddressChangeEvent event = new IpAddressChangeEvent();
            ModelKey mk = ModelKey.create(changeEvent.getModelKey());
            Reference entityRef = new Reference(mk);

            // The message is fixed; the actual addresses are carried in the added and deleted
            // sets.
            String msg = "VM IPs changed";
            updateBaseEventFields(event, ImmutableSet.of(entityRef), ImmutableSet.of
                (entityRef), msg, ObjectType.CHANGE, changeEvent.getNewTimestamp());

            // The changed entity is also recorded as the event's server.
            event.setServer(entityRef);

            // Fields are filled in before the change is looked up, but the event is simply dropped
            // if no change matches the configured path.
            PropertyChange change = selectConfiguredPropertyChange(changeEvent);
            if (change == null) {
                logger.warn("Mandatory prop path {} not found ", getPropertyPath());
                return ProcessorResult.SKIP_RESULT;
            }
            // Collection diffs come from the added and deleted lists of the change rather than
            // from its old or new value.
            event.setAddedIps(getIps(change.getAddedToCollectionList()));
            event.setDeletedIps(getIps(change.getDeletedFromCollectionList()));

            // Both sets being empty means nothing changed, so no event is emitted.
            if (event.getAddedIps().size() == 0 && event.getDeletedIps().size() == 0) {
                logger.info("Skipping event {} as there are no changed ips", ChangeEventProcessorUtils.getEventMessage
                        (event));
                return ProcessorResult.SKIP_RESULT;
            }

            logger.info(ChangeEventProcessorUtils.getEventMessage(event));
            result.setResult(ProcessorResult.Result.PROCESSED);
            result.addEvent(event);
            result.addProcessedPropertyPath(getPropertyPath());
            return result;
        }
        return ProcessorResult.SKIP_RESULT;
    }

    /**
     * Parses each text-format entry into an IpAddress; the set removes duplicates. A single
     * malformed entry aborts the whole call with a rethrown runtime exception, which process does
     * not catch.
     */
    private Set<IpAddress> getIps(List<String> list) {
        Set<IpAddress> addresses = new HashSet<>();
        for (String s : list) {
            try {
                com.pelvanix.model.protobufs.IpAddress.Builder builder = com.pelvanix.model.protobufs.IpAddress.newBuilder();
                // Merges the protobuf text representation of the address into the builder, from
                // which the address and prefix length are then read.
                TextFormat.merge(s, builder);
                addresses.add(IpAddress.create(builder.getIpAddress(), builder
                    .getPrefixLength()));
            } catch (Exception e) {
                logger.error(String.format("Error in parsing ip [%s]", s), e);
                throw Throwables.propagate(e);
            }
        }
        return addresses;
    }

}
