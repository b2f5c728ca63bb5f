package com.pelvanix.storage.flowstore;

import java.util.Map;
import java.util.Set;

/** A document of the flow store, read by property path. */
public interface Document {

    /** @return the values of the property path in the document (empty when it has none) */
    Set<Object> getPropertyValues(String property);

    /** Sets the values of the property paths, replacing those the document held. */
    void putPropertyValues(Map<String, Set<Object>> values);

    /**
     * @return the values of the property path in the document, or, when it has none, those the
     * handler works out for it
     */
    default Set<Object> getPropertyValues(String property, MissingPropertyHandler handler) {
        Set<Object> values = getPropertyValues(property);
        if ((values == null || values.isEmpty()) && handler != null) {
            return handler.getPropertyValues(this, property);
        }
        return values;
    }
}
