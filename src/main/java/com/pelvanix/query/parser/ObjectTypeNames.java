package com.pelvanix.query.parser;

import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.common.QueryException;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the object type a query names. A name matches an ObjectType constant or the entity class
 * of a type, ignoring case, spaces and underscores, in the singular or the plural ("switch ports",
 * "SWITCH_PORT" and "SwitchPort" name the same type).
 */
public final class ObjectTypeNames {

    private static volatile Map<String, ObjectType> byName;

    private ObjectTypeNames() {
    }

    /**
     * @throws QueryException (UNKNOWN_TYPE) when no type has the name
     */
    public static ObjectType resolve(String name) {
        Map<String, ObjectType> names = names();
        String n = normalize(name);
        for (String candidate : new String[] {n, n.endsWith("s") ? n.substring(0, n.length() - 1) : n,
                n.endsWith("es") ? n.substring(0, n.length() - 2) : n}) {
            ObjectType type = names.get(candidate);
            if (type != null) {
                return type;
            }
        }
        throw new QueryException(QueryException.Status.UNKNOWN_TYPE, "Unknown object type " + name, name);
    }

    static String normalize(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    private static Map<String, ObjectType> names() {
        if (byName == null) {
            Map<String, ObjectType> names = new HashMap<>();
            for (Map.Entry<Integer, Class<?>> e : ModelObjectMapper.getCanonicalClasses().entrySet()) {
                ObjectType type = ObjectType.forNumber(e.getKey());
                if (type != null) {
                    names.putIfAbsent(normalize(e.getValue().getSimpleName()), type);
                }
            }
            for (ObjectType type : ObjectType.values()) {
                names.put(normalize(type.name()), type);
            }
            byName = names;
        }
        return byName;
    }
}
