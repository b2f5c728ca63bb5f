/*
 * Turns an NSX SystemEvent into a problem event of type T. map fills the fields every mapper
 * shares, then calls the subclass's updateEvent to look up and attach entity references, then
 * hands the finished event to NSXSystemEventInfoMapper. Subclasses supply createEvent, which
 * builds the event object for the chosen type, and updateEvent. A subclass signals a skipped event
 * by throwing AnchorMissingException, usually with text from anchorMissingMessage, and that
 * exception leaves map with no event returned. The config store is shared by the base class, the
 * subclasses and the info mapper.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.MetricCommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.PropertyBag;
import com.pelvanix.model.core.PropertyValue;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseProblem;
import com.pelvanix.model.core.events.NSXSystemEvent;
import com.pelvanix.model.core.events.Severity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NSXSystemEventType;
import com.pelvanix.model.vmware.nsx.v4_0.EventMetadata;
import com.pelvanix.model.vmware.nsx.v4_0.KeyValue;
import com.pelvanix.model.vmware.nsx.v4_0.SystemEvent;
import com.pelvanix.programs.utils.SystemEventSeverityUtil;
import com.pelvanix.storage.config.ConfigStore;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSystemEventMapper<T extends BaseProblem> {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Alignment period passed to MetricCommonUtils.upperAlign in map: 5 * 60 = 300.
     */
    public static final int FIVE_MIN_IN_SECS = 5 * 60;
    protected final ConfigStore configStore;
    protected final NSXSystemEventInfoMapper nsxSystemEventInfoMapper;

    public BaseSystemEventMapper(ConfigStore configStore) {
        
        // Preconditions.checkNotNull throws NullPointerException with this message, so a mapper is
        // never built without a store.
        Preconditions.checkNotNull(configStore, "config store");
        this.configStore = configStore;
        this.nsxSystemEventInfoMapper = new NSXSystemEventInfoMapper(configStore);
    }

    public T map(SystemEvent systemEvent, Reference manager, String vcManagerId) {
        
        // A non-empty custom severity for the event code replaces the severity carried by the
        // event, so the default is computed first and then may be overwritten.
        String customSeverity = SystemEventSeverityUtil.getSeverity(systemEvent.getEventCode());
        Severity severity = NSXSystemEvent.mapSeverity(systemEvent.getSeverity());
        if (NullOrEmpty.isFalse(customSeverity)) {
            severity = SystemEventSeverityUtil.mapSeverity(customSeverity);
        }
        // The type depends on the final severity, so a custom severity can change which object
        // type createEvent receives.
        NSXSystemEventType type = NSXSystemEventType.getNSXSystemEventsType(systemEvent.getEventCode(), severity);
        T event = createEvent(type.getObjectType());
        // A fresh random GUID is used, so mapping the same vendor event twice yields two events
        // with different GUIDs.
        event.setObjectGuid(UUID.randomUUID().toString());
        // manager must be non-null with a model key; its customer id is passed on to updateEvent
        // for store lookups.
        int customerId = manager.getModelKey().getCustomerId();
        event.setManager(manager);
        event.addRelatedEntity(manager);
        event.setSourceId(systemEvent.getModule());
        event.setMessage(systemEvent.getMessage());
        // Vendor id and code are stored as decimal strings, e.g. event id 42 becomes "42".
        event.setVendorId(String.format("%d", systemEvent.getEventId()));
        event.setVendorEventType(String.format("%d", systemEvent.getEventCode()));
        event.setBag(getKeyValues(systemEvent.getEventMetadata()));
        event.setEventType(ObjectType.PROBLEM);
        // Subclasses read this aligned value through getTimestampInMs for their store lookups, so
        // it must be set before updateEvent runs.
        event.setTimestampInMs(MetricCommonUtils.upperAlign(systemEvent.getTimestamp(), FIVE_MIN_IN_SECS));
        // Runs after the common fields are set so subclasses can use the bag, message and
        // timestamp; any exception it throws leaves map uncaught.
        updateEvent(event, systemEvent, customerId, vcManagerId);
        logger.info(event.getAnchorEntities() + " SYSTEM EVENT > " + event.getRelatedEntities());



        // Runs last, after the subclass has attached its entities.
        nsxSystemEventInfoMapper.map(systemEvent.getEventCode(), event);
        return event;
    }

    protected abstract T createEvent(ObjectType objectType);
    protected abstract void updateEvent(T event, SystemEvent systemEvent, int customerId, String vcManagerId);

    /**
     * Returns null, not an empty bag, when the metadata or its data list is null; an empty data
     * list gives an empty bag.
     */
    private PropertyBag getKeyValues(EventMetadata metadata) {
        PropertyBag bag = null;
        if (metadata != null && metadata.getData() != null) {
            bag = new PropertyBag();
            for (KeyValue keyValue : metadata.getData()) {
                PropertyValue propertyValue = new PropertyValue();
                propertyValue.setName(keyValue.getKey());
                propertyValue.setValue(keyValue.getValue());
                bag.addOrUpdatePropertyValue(propertyValue);
            }
        }
        return bag;
    }

    /**
     * Resolves the store id for guid asynchronously (creating one if needed) and appends a future
     * of the ModelKey built from customer, object type number and that id; callers wait on the
     * list themselves.
     */
    protected void fetchKey(ConfigStore configStore, String guid, int customerId, ObjectType objectType,
                            List<ListenableFuture<ModelKey>> futures) {
        ListenableFuture<ModelKey> f = Futures.transform(configStore.getOrCreateObjectId(customerId, guid), new Function<Long, ModelKey>() {
            @Nullable
            @Override
            public ModelKey apply(@Nullable Long input) {
                return ModelKey.create(customerId, objectType.getNumber(), input);
            }
        });
        futures.add(f);
    }

    /**
     * Event id and code are formatted with %s, while the timestamp uses %d and must be integral.
     */
    protected String anchorMissingMessage(SystemEvent systemEvent, String guid) {
        return String.format("Event id [%s] code [%s] skipped. No anchor for GUID [%s] at ts [%d].",
                systemEvent.getEventId(),
                systemEvent.getEventCode(),
                guid,
                systemEvent.getTimestamp());
    }
}
