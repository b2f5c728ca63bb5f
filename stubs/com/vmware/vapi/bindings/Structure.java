// Stand-in for com.vmware.vapi.bindings.Structure of the network manager SDK's binding layer, which no
// registry serves: the type of every SDK model object, with the three calls the project makes on it.
package com.vmware.vapi.bindings;

import com.vmware.vapi.data.StructValue;

import java.util.Map;

/**
 * A model object. Its data value holds its set fields under their wire names (snake_case, e.g.
 * resource_type), which is also how the SDK's JSON names them.
 */
public interface Structure {

    /**
     * This object as a {@code clazz}: itself when it is one, otherwise a new {@code clazz} holding
     * the fields of this object's data value that {@code clazz} has.
     */
    default <T> T _convertTo(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            return clazz.cast(this);
        }
        return WireForm.MAPPER.convertValue(_getDataValue().getFields(), clazz);
    }

    /** The fields of this object that are set, by wire name. */
    @SuppressWarnings("unchecked")
    default StructValue _getDataValue() {
        return new StructValue(WireForm.MAPPER.convertValue(this, Map.class));
    }

    /** The name of this object's type. */
    default String _getCanonicalName() {
        return getClass().getName();
    }
}
