package com.pelvanix.model.core.system;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Compares two versions of an entity property by property, as their JSON forms. Nested objects
 * are compared field by field with dotted paths ("manager.name"); lists and plain values are
 * compared whole.
 */
public class ObjectDiffer {

    // Entities may hold protobuf messages (e.g. the IP ranges of a numeric range entity): they are
    // compared in their JSON form, as the store writes them.
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new com.hubspot.jackson.datatype.protobuf.ProtobufModule());

    /**
     * @param oldEntity the stored version, or null when there was none
     * @param newEntity the new version
     * @return the changed paths; exists tells whether there was an old version
     */
    public DiffResult diff(Object oldEntity, Object newEntity) {
        DiffResult result = new DiffResult(oldEntity != null);
        JsonNode oldNode = oldEntity == null ? NullNode.getInstance() : MAPPER.valueToTree(oldEntity);
        JsonNode newNode = newEntity == null ? NullNode.getInstance() : MAPPER.valueToTree(newEntity);
        diff("", oldNode, newNode, result);
        return result;
    }

    private void diff(String path, JsonNode oldNode, JsonNode newNode, DiffResult result) {
        if (oldNode.equals(newNode)) {
            return;
        }
        if (oldNode.isObject() && newNode.isObject()) {
            Set<String> fields = new LinkedHashSet<>();
            oldNode.fieldNames().forEachRemaining(fields::add);
            newNode.fieldNames().forEachRemaining(fields::add);
            for (String field : fields) {
                diff(path.isEmpty() ? field : path + "." + field, nodeOrNull(oldNode.get(field)),
                        nodeOrNull(newNode.get(field)), result);
            }
            return;
        }
        if (oldNode.isObject() || newNode.isObject()) {
            // An object appears or disappears: report each of its fields.
            JsonNode present = oldNode.isObject() ? oldNode : newNode;
            for (Iterator<String> it = present.fieldNames(); it.hasNext(); ) {
                String field = it.next();
                diff(path.isEmpty() ? field : path + "." + field, nodeOrNull(oldNode.get(field)),
                        nodeOrNull(newNode.get(field)), result);
            }
            return;
        }
        result.addDiffObject(new DiffObject(path, toValue(oldNode), toValue(newNode)));
    }

    private static JsonNode nodeOrNull(JsonNode node) {
        return node == null ? NullNode.getInstance() : node;
    }

    private static Object toValue(JsonNode node) {
        try {
            return node.isNull() ? null : MAPPER.treeToValue(node, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot read value " + node, e);
        }
    }
}
