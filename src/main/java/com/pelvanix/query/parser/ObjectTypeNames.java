package com.pelvanix.query.parser;

import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.query.common.QueryException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the object type a query names. A name matches an ObjectType constant or the entity class
 * of a type, ignoring case, spaces and underscores, in the singular or the plural ("switch ports",
 * "SWITCH_PORT" and "SwitchPort" name the same type), or a name the callers write for a type of
 * another name (see ALIASES).
 */
public final class ObjectTypeNames {

    private static volatile Map<String, ObjectType> byName;

    /**
     * Names the callers write for types whose constant and class read otherwise, each tied to its
     * number where they use it: "application" (561) and "tier" for the saved groups
     * (ArkinGroupUtils.getArkinGroupMembers), "flow" for the flows (515, FLOW_INFO), and the member
     * kinds of ArkinGroupUtils.fillMemberDetails: "vmware vm" (1), "aws ec2" (601), "ip endpoint" (541).
     */
    private static final Map<String, ObjectType> ALIASES = Map.of(
            "application", ObjectType.ARKIN_APPLICATION,
            "tier", ObjectType.ARKIN_TIER,
            "flow", ObjectType.FLOW_INFO,
            "vmwarevm", ObjectType.VM,
            "awsec2", ObjectType.AWS_INSTANCE,
            "ipendpoint", ObjectType.ENDPOINT_IP_ENTITY);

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
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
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
            names.putAll(ALIASES);
            byName = names;
        }
        return byName;
    }
}
