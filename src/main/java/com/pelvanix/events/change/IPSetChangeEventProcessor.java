/*
 * Adds IP set detail to raw change events by comparing the stored IP set at the change's old and
 * new timestamps. process runs the parent processing first and then reads both base64-encoded
 * protobuf snapshots from the config store. It takes the parent's first event, or builds a fresh
 * properties change event when the parent skipped, and then records added and deleted addresses
 * and ranges as collection property changes. If the event ends up with no changed properties the
 * shared skip result is returned; otherwise the result is marked processed.
 */
package com.pelvanix.events.change;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.EntityPropertiesChangeEvent;
import com.pelvanix.model.core.events.IPSetPropertiesChangeEvent;
import com.pelvanix.model.core.events.PropertyChange;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.AuditLogUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.denormalized.IPSetDO;
import com.pelvanix.model.denormalized.IpAddressRange;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.IpAddress;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChangeType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;

/**
 * Change event processor for IP sets that reports added and deleted IP addresses and IP address ranges.
 **/
public class IPSetChangeEventProcessor extends RawChangeEventProcessor {

    /**
     * This is the event type that process builds when the parent processing returns SKIP.
     */
    @Override
    protected EntityPropertiesChangeEvent getChangeEvent() {
        return new IPSetPropertiesChangeEvent();
    }

    @Override
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel dataModel, List<SelfDescribingMessageDO> out) {
        logger.info("IPSetChangeEventProcessor Process for change event mk {}", changeEvent.getModelKey());
        // The parent result decides below whether an event is reused or created.
        ProcessorResult result = super.process(changeEvent, configStore, dataModel, out);
        IPSetDO latestDO, oldDO;

        /* Fetch oldDO, latestDO from configStore */
        String strMk = changeEvent.getModelKey();
        ModelKey modelKey = ModelKey.create(strMk);
        // The config key is rebuilt from the model key's customer id, object type and object id.
        ConfigKey key = new ConfigKey(modelKey.getCustomerId(), modelKey.getObjectType(), modelKey.getObjectId());
        try {
            // Reads the changed property group as of the new timestamp and blocks until the value
            // arrives.
            String latestDenormStr = (String) configStore.getPropertyAt(key, changeEvent.getPropertyGroup(), changeEvent.getNewTimestamp(),
                    ConfigStoreUtils.isIndexable(changeEvent.getPropertyGroup(), key.objectType)).get();
            // The same read as of the old timestamp gives the state to compare against.
            String oldDenormStr = (String) configStore.getPropertyAt(key, changeEvent.getPropertyGroup(), changeEvent.getOldTimestamp(),
                    ConfigStoreUtils.isIndexable(changeEvent.getPropertyGroup(), key.objectType)).get();

            IPSetDO.Builder latestBuilder = IPSetDO.newBuilder();
            IPSetDO.Builder oldBuilder = IPSetDO.newBuilder();

            // Both strings are base64-decoded and parsed as IPSetDO; a missing value, bad encoding
            // or bad message lands in the catch below.
            latestDO = latestBuilder.mergeFrom(Base64.decodeBase64(latestDenormStr)).build();
            oldDO = oldBuilder.mergeFrom(Base64.decodeBase64(oldDenormStr)).build();
        } catch (Exception e) {
            logger.error("Error while fetching IPset denorm", e);
            // On any read or parse failure the parent's result goes back unchanged, with no
            // address diff added.
            return result;
        }

        EntityPropertiesChangeEvent event;
        if (result.getResult().equals(ProcessorResult.Result.SKIP)) {
            logger.info("Got ProcessorResult.Result.SKIP");
            event = getChangeEvent();
            Reference entityRef = new Reference(ModelKey.create(changeEvent.getModelKey()));
            // The object type is used only for the display name in the event message.
            ObjectType oType = ObjectType.valueOf(ModelKey.create(changeEvent.getModelKey()).getObjectType());

            updateBaseEventFields(
                    event,
                    ImmutableSet.of(entityRef),
                    ImmutableSet.of(entityRef),
                    String.format(
                            "Entity type %s properties updated",
                            getOTDisplayName(oType)),
                    ObjectType.CHANGE,
                    changeEvent.getNewTimestamp());
            event.setEntity(entityRef);
            event.setAuditLogInfo(AuditLogUtils.transformAuditLogTransferObjectToEntity(changeEvent.getAuditLogsList()));
            // A new result replaces the SKIP result, so the fresh event is its only event.
            result = new ProcessorResult();
            result.addEvent(event);
        } else {
            // Precondition: a result that is not SKIP must hold at least one event, and its first
            // event must be an EntityPropertiesChangeEvent, or this line throws.
            event = (EntityPropertiesChangeEvent) result.getEvents().get(0);
        }

        // Set differences compare whole address messages, so old {a, b} and new {b, c} give added
        // {c} and deleted {a}.
        Set<IpAddress> addedIPAddresses = Sets.difference(Sets.newHashSet(latestDO.getIpAddressesList()), Sets.newHashSet(oldDO.getIpAddressesList()));
        Set<IpAddress> deletedIPAddresses = Sets.difference(Sets.newHashSet(oldDO.getIpAddressesList()), Sets.newHashSet(latestDO.getIpAddressesList()));

        // Ranges are compared as whole values, so a range whose end IP changed shows up as one
        // deleted and one added range.
        Set<IpAddressRange> addedIPAddressRanges = Sets.difference(Sets.newHashSet(latestDO.getIpAddressRangesList()),
            Sets.newHashSet(oldDO.getIpAddressRangesList()));
        Set<IpAddressRange> deletedIPAddressRanges = Sets.difference(Sets.newHashSet(oldDO.getIpAddressRangesList()),
            Sets.newHashSet(latestDO.getIpAddressRangesList()));

        // Handle IP Addresses
        setIpAddresses(addedIPAddresses, deletedIPAddresses, event, result);

        // Handle IP Address Ranges
        setIpAddressRanges(addedIPAddressRanges, deletedIPAddressRanges, event, result);

        // This check also counts changes the parent recorded, so the event is dropped only when
        // nothing changed at all.
        if (NullOrEmpty.isTrue(event.getChangedProperties())) {
            logger.info("Skipping event {} as there are no changed properties", ChangeEventProcessorUtils.getEventMessage(event));
            return ProcessorResult.SKIP_RESULT;
        }

        // Set the result to processed.
        result.setResult(ProcessorResult.Result.PROCESSED);
        logger.info(ChangeEventProcessorUtils.getEventMessage(event));
        return result;
    }

    /**
     * Returns early when both sets are empty; otherwise it adds one PropertyChange for
     * "ipAddresses" and records that path on the result.
     */
    private void setIpAddresses(Set<IpAddress> addedIPAddresses, Set<IpAddress> deletedIPAddresses, EntityPropertiesChangeEvent event,
        ProcessorResult result) {
        if (NullOrEmpty.isTrue(addedIPAddresses) && NullOrEmpty.isTrue(deletedIPAddresses)) return;

        PropertyChange p = new PropertyChange();
        p.setPropertyChangeType(PropertyChangeType.PROP_PRIMITIVE_COLLECTION);
        p.setPropertyPath("ipAddresses");
        event.addChangedProperty(p);
        result.addProcessedPropertyPath("ipAddresses");

        // Each side is set only when it has entries, so an empty side stays unset instead of
        // becoming an empty set. Mapping to CIDR strings collapses entries that share a CIDR.
        if (NullOrEmpty.isFalse(addedIPAddresses) && NullOrEmpty.isFalse(deletedIPAddresses)) {
            p.setAddedToCollection(addedIPAddresses.stream().map(IpAddress::getCidr).collect(Collectors.toSet()));
            p.setDeletedFromCollection(deletedIPAddresses.stream().map(IpAddress::getCidr).collect(Collectors.toSet()));
        } else if (NullOrEmpty.isFalse(addedIPAddresses)) {
            p.setAddedToCollection(addedIPAddresses.stream().map(IpAddress::getCidr).collect(Collectors.toSet()));
        } else if (NullOrEmpty.isFalse(deletedIPAddresses)) {
            p.setDeletedFromCollection(deletedIPAddresses.stream().map(IpAddress::getCidr).collect(Collectors.toSet()));
        }
    }

    /**
     * Follows the same rules as setIpAddresses for "ipAddressRanges", storing each range as start
     * and end text.
     */
    private void setIpAddressRanges(Set<IpAddressRange> addedIPAddressRanges, Set<IpAddressRange> deletedIPAddressRanges,
        EntityPropertiesChangeEvent event, ProcessorResult result) {
        if (NullOrEmpty.isTrue(addedIPAddressRanges) && NullOrEmpty.isTrue(deletedIPAddressRanges)) return;

        PropertyChange p = new PropertyChange();
        p.setPropertyChangeType(PropertyChangeType.PROP_PRIMITIVE_COLLECTION);
        p.setPropertyPath("ipAddressRanges");
        event.addChangedProperty(p);
        result.addProcessedPropertyPath("ipAddressRanges");

        if (NullOrEmpty.isFalse(addedIPAddressRanges) && NullOrEmpty.isFalse(deletedIPAddressRanges)) {
            p.setAddedToCollection(
                addedIPAddressRanges.stream()
                    .map(ipAddressRange -> formatIPAddressRange(ipAddressRange.getStartIp(), ipAddressRange.getEndIp()))
                    .collect(Collectors.toSet()));
            p.setDeletedFromCollection(
                deletedIPAddressRanges.stream()
                    .map(ipAddressRange -> formatIPAddressRange(ipAddressRange.getStartIp(), ipAddressRange.getEndIp()))
                    .collect(Collectors.toSet()));
        } else if (NullOrEmpty.isFalse(addedIPAddressRanges)) {
            p.setAddedToCollection(
                addedIPAddressRanges.stream()
                    .map(ipAddressRange -> formatIPAddressRange(ipAddressRange.getStartIp(), ipAddressRange.getEndIp()))
                    .collect(Collectors.toSet()));
        } else if (NullOrEmpty.isFalse(deletedIPAddressRanges)) {
            p.setDeletedFromCollection(
                deletedIPAddressRanges.stream()
                    .map(ipAddressRange -> formatIPAddressRange(ipAddressRange.getStartIp(), ipAddressRange.getEndIp()))
                    .collect(Collectors.toSet()));
        }
    }

    private String formatIPAddressRange(final String startIP, final String endIP) {
        return String.format("%s-%s", startIP, endIP);
    }
}
