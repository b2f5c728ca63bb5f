package com.pelvanix.model;

import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@link ObjectType} values given as text, e.g. in class properties.
 */
public final class ObjectTypeUtils {

    private ObjectTypeUtils() {
    }

    /**
     * @param values object types by name ("VM") or by number ("1"); blanks are skipped
     * @return the object types in the given order
     * @throws IllegalArgumentException for a value that names no object type
     */
    public static List<ObjectType> parseObjectTypes(List<String> values) {
        List<ObjectType> types = new ArrayList<>();
        if (values == null) {
            return types;
        }
        for (String value : values) {
            String v = value == null ? "" : value.trim();
            if (v.isEmpty()) {
                continue;
            }
            ObjectType type;
            if (v.chars().allMatch(Character::isDigit)) {
                type = ObjectType.forNumber(Integer.parseInt(v));
            } else {
                type = ObjectType.valueOf(v);
            }
            if (type == null) {
                throw new IllegalArgumentException("No object type " + v);
            }
            types.add(type);
        }
        return types;
    }
}
