// Stand-in for com.vmware.vapi.data.StructValue of the network manager SDK's binding layer, which no
// registry serves: the data value of a model object, its fields by wire name.
package com.vmware.vapi.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one model object, by wire name.
 */
public class StructValue {

    private final Map<String, Object> fields;

    public StructValue(Map<String, Object> fields) {
        this.fields = new LinkedHashMap<>(fields);
    }

    /** All fields, by wire name. */
    public Map<String, Object> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    /** The field as text, or null when the object does not have it set. */
    public String getString(String field) {
        Object value = fields.get(field);
        return value == null ? null : value.toString();
    }
}
