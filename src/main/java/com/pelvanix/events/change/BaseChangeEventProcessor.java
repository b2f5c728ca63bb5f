/*
 * Base class for change-event processors. It holds the settings delivered through the
 * ChangeEventProcessor setters: priority, a property path and multi-valued key/value settings. It
 * also gives subclasses helpers to fill common BaseEvent fields, to pick the PropertyChange
 * matching the configured path, and to resolve an object type's display name from a data model
 * created lazily and shared by the whole class. process itself is left to subclasses.
 */
package com.pelvanix.events.change;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseChangeEventProcessor implements ChangeEventProcessor {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private int priority;
    /**
     * Static, so one instance serves every processor of every subclass. If creation fails it stays
     * null, and the next getOTDisplayName call tries again.
     */
    private static DataModel dataModel;
    private String propertyPath;

    /**
     * A key can hold several distinct values; putting the same key and value twice keeps only one.
     */
    private HashMultimap<String, String> keyValues = HashMultimap.create();

    public BaseChangeEventProcessor() {}

    @Override
    public void setKeyValues(String key, String value) {
        keyValues.put(key, value);
    }

    public Set<String> getKeyValues(String key) {
        // Returns an empty set, never null, for a key that was never set.
        return keyValues.get(key);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    @Override
    public void setPropertyPath(String propertyPath) {
        this.propertyPath = propertyPath;
    }

    /**
     * Unlike the threshold handler's version, each call creates a fresh random GUID, takes the
     * event type from the caller and does not check the anchor count.
     */
    protected final void updateBaseEventFields(BaseEvent event, Set<Reference> relatedEntities, Set<Reference> anchorEntities, String msg, ObjectType eventType, long ts) {
        event.setObjectGuid(UUID.randomUUID().toString());
        event.setMessage(msg);
        event.setRelatedEntities(relatedEntities);
        event.setAnchorEntities(anchorEntities);
        event.setSourceId(this.getClass().getSimpleName());
        event.setTimestampInMs(ts);
        event.setEventType(eventType);
    }

    /**
     * Select the first property change whose property path matches the configured property path, ignoring case
     *
     * @param changeEvent
     *            change event to search
     * @return PropertyChange DO which is configured as part of change event processor, or null if none matches
     */
    protected final PropertyChange selectConfiguredPropertyChange(ChangeEvent changeEvent) {
        // Only the first match is used. A null configured path never matches, because
        // equalsIgnoreCase(null) is false, so the method then returns null.
        Iterator<PropertyChange> it = Iterables.filter(changeEvent.getChangeList(), new Predicate<PropertyChange>() {
            @Override
            public boolean apply(@Nullable PropertyChange input) {
                if (input.getPropertyPath().equalsIgnoreCase(getPropertyPath()))
                    return true;
                else
                    return false;
            }
        }).iterator();
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Returns the type's singular name from the data model. If the model cannot be created, it
     * logs and returns the enum's toString instead.
     */
    public String getOTDisplayName(ObjectType oType) {
        if (dataModel == null) {
            try {
                dataModel = DataModelFactory.createFromResources();
            }catch (Exception e) {
                this.logger.warn("Failed to create data model from factory");
                return oType.toString();
            }
        }
        return dataModel.getTypeInfo(oType).getSingularName();
    }

}
