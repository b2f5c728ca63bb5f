/*
 * Maps each NSX system event object type to the mapper that turns such an event into a platform
 * event. Registering and lookup both reject null and non-NSX-system types, and registering a type
 * again replaces its mapper.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

import com.google.common.base.Preconditions;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.NSXSystemEventType;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class SystemEventMappers  {

    private final Map<ObjectType, BaseSystemEventMapper> mappers = new HashMap<>();

    public void registerSystemEventMapper(ObjectType eventType, BaseSystemEventMapper mapper) {
        Preconditions.checkNotNull(eventType, "event type");
        Preconditions.checkNotNull(mapper, "mapper");
        Preconditions.checkArgument(NSXSystemEventType.isNsxSystemEventType(eventType), "Invalid NSX System Event Type [%s]", eventType);
        mappers.put(eventType, mapper);
    }

    @Nonnull
    public BaseSystemEventMapper getMapper(ObjectType eventType) {
        Preconditions.checkNotNull(eventType, "event type");
        Preconditions.checkArgument(NSXSystemEventType.isNsxSystemEventType(eventType), "Invalid NSX System Event Type [%s]", eventType);
        // A type with no registered mapper yields null from the map.
        return mappers.get(eventType);
    }


}
