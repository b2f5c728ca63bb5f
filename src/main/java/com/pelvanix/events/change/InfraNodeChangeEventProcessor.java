/*
 * Turns denormalized update events on infrastructure nodes into typed node-change events with a
 * readable message. The shared process method filters the incoming change, parses the old and new
 * values as longs and, when both are positive, calls the subclass hook getCustomEventAndMessage to
 * choose the event type and text. It then copies the raw property change onto the event, fills in
 * the base fields and returns a processed result. The nested subclasses cover reboot time, disk,
 * data disk, memory and CPU cores, and each builds a platform-flavoured event for platform nodes
 * and a proxy-flavoured one otherwise.
 */
package com.pelvanix.events.change;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.niinfra.NiInfraChangeEvent;
import com.pelvanix.model.core.events.niinfra.PlatformCpuCoreChangeEvent;
import com.pelvanix.model.core.events.niinfra.PlatformDiskChangeEvent;
import com.pelvanix.model.core.events.niinfra.PlatformMemoryChangeEvent;
import com.pelvanix.model.core.events.niinfra.PlatformRebootedEvent;
import com.pelvanix.model.core.events.niinfra.ProxyCpuCoreChangeEvent;
import com.pelvanix.model.core.events.niinfra.ProxyDiskChangeEvent;
import com.pelvanix.model.core.events.niinfra.ProxyMemoryChangeEvent;
import com.pelvanix.model.core.events.niinfra.ProxyRebootedEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.PolicyManager;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Template base class: process holds the common filtering and result building, and subclasses
 * supply only the event and message for a given old and new value.
 */
public abstract class InfraNodeChangeEventProcessor extends BaseChangeEventProcessor {

    /**
     * Two-argument patterns in which {0} is the old value and {1} is the new one, matching the
     * order of the argument arrays built by the subclasses.
     */
    private static final MessageFormat DISK_INCREASED = new MessageFormat("Disk size increased from {0} to {1}");
    private static final MessageFormat DISK_DECREASED = new MessageFormat("Disk size decreased from {0} to {1}");

    private static final MessageFormat DATA_DISK_INCREASED = new MessageFormat("Data Disk size increased from {0} to {1}");
    private static final MessageFormat DATA_DISK_DECREASED = new MessageFormat("Data Disk size decreased from {0} to {1}");

    private static final MessageFormat MEMORY_INCREASED = new MessageFormat("Memory increased from {0} to {1}");
    private static final MessageFormat MEMORY_DECREASED = new MessageFormat("Memory decreased from {0} to {1}");

    private static final MessageFormat CPU_INCREASED = new MessageFormat("CPU cores increased from {0} to {1}");
    private static final MessageFormat CPU_DECREASED = new MessageFormat("CPU cores decreased from {0} to {1}");

    /**
     * Fixed message for reboot events; unlike the other messages it carries no values.
     */
    private static final String NODE_REBOOT = "Node rebooted";

    /**
     * Renders a size by dividing by 1024 once for GB and again for TB, then switching to TB once
     * that reaches 1. For example, 512 gives 0.5 GB ("0.50 GB"), 2048 gives "2.00 GB" and 1048576
     * gives exactly 1 TB ("1.00 TB").
     */
    private static String formatSize(long size) {
        // Zero and negative sizes short-circuit to a fixed string; process only reaches the
        // formatters when both values are positive.
        if (size <= 0) return "0 GB";
        // A new formatter is built on each call and always shows two decimal places.
        final DecimalFormat dec = new DecimalFormat("0.00");
        double gb = (double) size / 1024;
        double tb = gb / 1024;
        return tb >= 1 ? dec.format(tb).concat(" TB") :
                dec.format(gb).concat(" GB");
    }

    /**
     * Returns SKIP_RESULT for any event it does not turn into a node-change event, and otherwise a
     * PROCESSED result holding exactly one event plus the processed property path.
     */
    public ProcessorResult process(ChangeEvent changeEvent, ConfigStore configStore, DataModel
        dataModel, List<SelfDescribingMessageDO> out) {
        ProcessorResult result = new ProcessorResult();
        // Only UPDATE events in the _denorm property group are handled; every other type or group
        // falls straight through to the skip at the end.
        if (changeEvent.getEventType() == ChangeEventType.UPDATE && changeEvent.getPropertyGroup()
            .equals(BaseCoreEntity.PropertyName._denorm.name())) {
            ModelKey nodeMK = ModelKey.create(changeEvent.getModelKey());
            Reference entityRef = new Reference(nodeMK);

            // Skips when no change matches the configured property path, or when this processor
            // has no path configured at all.
            PropertyChange change = selectConfiguredPropertyChange(changeEvent);
            if (change == null || NullOrEmpty.isTrue(getPropertyPath())) {
                logger.warn("Mandatory prop path {} not found ", getPropertyPath());
                return ProcessorResult.SKIP_RESULT;
            }
            try {
                // A missing or empty value counts as 0; a non-numeric value throws
                // NumberFormatException, which the catch below turns into a skip.
                long newValue = NullOrEmpty.isFalse(change.getNewValue()) ?
                    Long.parseLong(change.getNewValue()) : 0;
                long oldValue = NullOrEmpty.isFalse(change.getOldValue()) ?
                    Long.parseLong(change.getOldValue()) : 0;
                // Both values must be positive. A first-time value with an empty old side (old =
                // 0) or a cleared value (new = 0) produces no event and falls through to
                // SKIP_RESULT.
                if (newValue > 0 && oldValue > 0) {
                    Pair<NiInfraChangeEvent, String> eventAndMsg =
                        getCustomEventAndMessage(configStore, nodeMK, oldValue, newValue);
                    // A null pair from the hook means this change should not raise an event, for
                    // example a reboot older than the threshold.
                    if (eventAndMsg == null) {
                        logger.warn("Event not created for change {}", changeEvent);
                        return ProcessorResult.SKIP_RESULT;
                    }
                    NiInfraChangeEvent event = eventAndMsg.getLeft();
                    String msg = eventAndMsg.getRight();

                    // Attaches the original path, change type and old and new strings so the event
                    // keeps the raw change alongside the formatted message.
                    event.addChangedProperty(getPropertyChangeForCustomEvent(change));

                    // The single node reference is passed as both entity sets, and the event
                    // timestamp comes from the change's new timestamp.
                    updateBaseEventFields(event, ImmutableSet.of(entityRef), ImmutableSet.of
                        (entityRef), msg, ObjectType.CHANGE, changeEvent.getNewTimestamp());

                    logger.info(ChangeEventProcessorUtils.getEventMessage(event));
                    result.setResult(ProcessorResult.Result.PROCESSED);
                    result.addEvent(event);
                    // Records the path so the caller knows this property change has been consumed.
                    result.addProcessedPropertyPath(getPropertyPath());
                    return result;
                }
            } catch (Exception e) {
                logger.error("Unable to create custom event for change {}, skipping.", changeEvent,
                    e);
            }
        }
        return ProcessorResult.SKIP_RESULT;
    }

    /**
     * Converts the protobuf PropertyChange into the model-layer PropertyChange of the same name by
     * copying its type, path and old and new values.
     */
    private com.pelvanix.model.core.events.PropertyChange getPropertyChangeForCustomEvent(
        PropertyChange change) {
        com.pelvanix.model.core.events.PropertyChange customChange = new com.pelvanix.model.core
            .events.PropertyChange();
        customChange.setPropertyChangeType(change.getPropertyChangeType());
        customChange.setPropertyPath(change.getPropertyPath());
        customChange.setOldValue(change.getOldValue());
        customChange.setNewValue(change.getNewValue());
        return customChange;
    }

    /**
     * Subclass hook. It is called only with oldValue and newValue both positive; returning null
     * makes process skip the change, and a thrown exception is logged and also skipped.
     */
    public abstract Pair<NiInfraChangeEvent, String> getCustomEventAndMessage(ConfigStore
        configStore, ModelKey mk, long oldValue, long newValue) throws Exception;

    /**
     * Treats newValue as a reboot time in epoch milliseconds and raises an event only for recent
     * reboots; oldValue is not used.
     */
    public static class InfraNodeRebootChangeEventProcessor extends InfraNodeChangeEventProcessor {
        @Nullable
        @Override
        public Pair<NiInfraChangeEvent, String> getCustomEventAndMessage(ConfigStore configStore,
                                                                         ModelKey mk,
                                                                         long oldValue,
                                                                         long newValue) throws
            Exception {

            // The look-back window comes from the customer's NI_INFRA policy value and defaults to
            // 2 days when none is set.
            PolicyManager policyManager = PolicyManager.loadFromSystemProperties(configStore);
            long lastRebootThresholdDays = policyManager.getSystemValue(mk.getCustomerId(),IPolicyManager.NAMESPACE
                    .NI_INFRA.value, IPolicyManager.PROPERTY.LAST_REBOOT_THRESHOLD_DAYS.value, 2L);

            // With the default of 2 days, the window is 2 × 86,400,000 = 172,800,000 ms. A reboot
            // stamped earlier than now minus that window returns null, so process skips it.
            if (newValue < Clock.instance().getCurrentTimeMillis() - 24L * 3600L * 1000L *
                lastRebootThresholdDays) {
                // Skipping the last reboot which is outside the thresholdDays(2 days by default)
                return null;
            }

            NiInfraChangeEvent event = null;
            // Platform nodes get the platform event type; any other object type gets the proxy
            // event type.
            if (mk.getObjectType() == ObjectType.PLATFORM_NODE.getNumber()) {
                event = new PlatformRebootedEvent();
            } else {
                event = new ProxyRebootedEvent();
            }
            return Pair.of(event, NODE_REBOOT);
        }
    }

    /**
     * Builds a disk-size event whose message shows both sizes through formatSize and whose payload
     * stores the raw new value in the MB field.
     */
    public static class InfraNodeDiskChangeEventProcessor extends InfraNodeChangeEventProcessor {
        @Override
        public Pair<NiInfraChangeEvent, String> getCustomEventAndMessage(ConfigStore configStore,
                                                                         ModelKey mk,
                                                                         long oldValue,
                                                                         long newValue) {
            // The array holds the old size first and the new size second, despite the name, to
            // fill {0} and {1}.
            Object[] formatNewOldValue = new Object[] {formatSize(oldValue), formatSize
                (newValue)};
            // Any new value not greater than the old one, including an equal value, takes the
            // decreased message.
            String msg = newValue > oldValue ? DISK_INCREASED.format(formatNewOldValue) :
                DISK_DECREASED.format(formatNewOldValue);
            NiInfraChangeEvent event = null;
            if (mk.getObjectType() == ObjectType.PLATFORM_NODE.getNumber()) {
                PlatformDiskChangeEvent platformDiskChangeEvent = new PlatformDiskChangeEvent();
                // The event keeps the unformatted new value; only the message is converted to GB
                // or TB.
                platformDiskChangeEvent.setDiskInMB(newValue);
                event = platformDiskChangeEvent;
            } else {
                ProxyDiskChangeEvent proxyDiskChangeEvent = new ProxyDiskChangeEvent();
                proxyDiskChangeEvent.setDiskInMB(newValue);
                event = proxyDiskChangeEvent;
            }
            return Pair.of(event, msg);
        }
    }

    /**
     * Uses the same platform and proxy disk event types as the disk processor, so only the "Data
     * Disk" message text tells the two apart.
     */
    public static class InfraNodeDataDiskChangeEventProcessor extends
        InfraNodeChangeEventProcessor {
        @Override
        public Pair<NiInfraChangeEvent, String> getCustomEventAndMessage(ConfigStore configStore,
                                                                         ModelKey mk,
                                                                         long oldValue,
                                                                         long newValue) {
            Object[] formatNewOldValue = new Object[] {formatSize(oldValue), formatSize
                (newValue)};
            String msg = newValue > oldValue ? DATA_DISK_INCREASED.format(formatNewOldValue) :
                DATA_DISK_DECREASED.format(formatNewOldValue);
            NiInfraChangeEvent event = null;
            if (mk.getObjectType() == ObjectType.PLATFORM_NODE.getNumber()) {
                PlatformDiskChangeEvent platformDiskChangeEvent = new PlatformDiskChangeEvent();
                platformDiskChangeEvent.setDiskInMB(newValue);
                event = platformDiskChangeEvent;
            } else {
                ProxyDiskChangeEvent proxyDiskChangeEvent = new ProxyDiskChangeEvent();
                proxyDiskChangeEvent.setDiskInMB(newValue);
                event = proxyDiskChangeEvent;
            }
            return Pair.of(event, msg);
        }
    }

    /**
     * Builds a memory-size event; the values go through the same GB/TB formatting as disk sizes.
     */
    public static class InfraNodeMemoryChangeEventProcessor extends
        InfraNodeChangeEventProcessor {
        @Override
        public Pair<NiInfraChangeEvent, String> getCustomEventAndMessage(ConfigStore configStore,
                                                                         ModelKey mk,
                                                                         long oldValue, long newValue) {
            Object[] formatNewOldValue = new Object[] {formatSize(oldValue), formatSize
                (newValue)};
            String msg = newValue > oldValue ? MEMORY_INCREASED.format(formatNewOldValue) :
                MEMORY_DECREASED.format(formatNewOldValue);
            NiInfraChangeEvent event = null;
            if (mk.getObjectType() == ObjectType.PLATFORM_NODE.getNumber()) {
                PlatformMemoryChangeEvent platformMemoryChangeEvent = new
                    PlatformMemoryChangeEvent();
                // The event keeps the raw new memory value, not the formatted one.
                platformMemoryChangeEvent.setRamInMB(newValue);
                event = platformMemoryChangeEvent;
            } else {
                ProxyMemoryChangeEvent proxyMemoryChangeEvent = new ProxyMemoryChangeEvent();
                proxyMemoryChangeEvent.setRamInMB(newValue);
                event = proxyMemoryChangeEvent;
            }
            return Pair.of(event, msg);
        }
    }

    /**
     * CPU core counts are placed in the message as plain numbers, without formatSize.
     */
    public static class InfraNodeCpuChangeEventProcessor extends InfraNodeChangeEventProcessor {
        @Override
        public Pair<NiInfraChangeEvent, String> getCustomEventAndMessage(ConfigStore configStore,
                                                                         ModelKey mk,
                                                                         long oldValue, long newValue) {
            // MessageFormat renders these longs with the default locale's number format, so large
            // counts may include grouping separators.
            Object[] formatNewOldValue = new Object[] {oldValue, newValue};
            String msg = newValue > oldValue ? CPU_INCREASED.format(formatNewOldValue) : CPU_DECREASED
                .format(formatNewOldValue);
            NiInfraChangeEvent event = null;
            if (mk.getObjectType() == ObjectType.PLATFORM_NODE.getNumber()) {
                PlatformCpuCoreChangeEvent platformCpuCoreChangeEvent = new
                    PlatformCpuCoreChangeEvent();
                // Narrows the long count to int for the event field.
                platformCpuCoreChangeEvent.setCpuCores((int) newValue);
                event = platformCpuCoreChangeEvent;
            } else {
                ProxyCpuCoreChangeEvent proxyCpuCoreChangeEvent = new ProxyCpuCoreChangeEvent();
                proxyCpuCoreChangeEvent.setCpuCores((int) newValue);
                event = proxyCpuCoreChangeEvent;
            }
            return Pair.of(event, msg);
        }
    }
}
