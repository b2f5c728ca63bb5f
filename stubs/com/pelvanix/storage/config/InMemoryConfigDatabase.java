// Stands in for the config database server behind ConfigStore (the temporal object store: object ids
// per guid, versioned property values per object and property group, the key-value table and the
// customer list with the customers' names). Everything is kept in this JVM's memory and is lost when it
// exits.
package com.pelvanix.storage.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelvanix.model.protobufs.ObjectType;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;

/**
 * In-memory config database. Every table is guarded by this object's lock.
 */
public class InMemoryConfigDatabase {

    /** Row key of the property table: one object's property group. */
    private record PropertyKey(int customerId, int objectType, long objectId, String propertyGroup)
            implements Comparable<PropertyKey> {
        @Override
        public int compareTo(PropertyKey o) {
            int c = Integer.compare(customerId, o.customerId);
            if (c == 0) c = Long.compare(objectId, o.objectId);
            if (c == 0) c = Integer.compare(objectType, o.objectType);
            return c != 0 ? c : propertyGroup.compareTo(o.propertyGroup);
        }
    }

    private record KeyValue(String value, long expiryTimeMillis) {
    }

    private final Set<Integer> customers = new TreeSet<>();
    /** The customers' names (their paths, "provider/tenant/org-id"), which the product gives them. */
    private final Map<Integer, String> customerNames = new TreeMap<>();
    private final Map<Integer, Map<String, Long>> guidToId = new HashMap<>();
    private final Map<Integer, Map<Long, List<String>>> idToGuids = new HashMap<>();
    private long nextObjectId = 1;
    /** Versions of each property group by version time; a null value marks a delete. */
    private final Map<PropertyKey, TreeMap<Long, String>> properties = new TreeMap<>();
    private final Map<Integer, Map<String, KeyValue>> keyValues = new HashMap<>();
    /** Every version written, in write order: the change log. */
    private final List<Change> changeLog = new ArrayList<>();

    /** One entry of the change log: a version written (value null for a delete). */
    public record Change(int customerId, int objectType, long objectId, String propertyGroup, long timestamp,
                         boolean delete, long createdAt) {
    }

    public synchronized Long getObjectId(int customerId, String guid) {
        return guidToId.getOrDefault(customerId, Map.of()).get(guid);
    }

    /**
     * @return the id of the guid and true when it was created by this call
     */
    public synchronized Pair<Long, Boolean> getOrCreateObjectId(int customerId, String guid) {
        Long id = getObjectId(customerId, guid);
        if (id != null) {
            return Pair.of(id, false);
        }
        id = nextObjectId++;
        customers.add(customerId);
        guidToId.computeIfAbsent(customerId, c -> new HashMap<>()).put(guid, id);
        idToGuids.computeIfAbsent(customerId, c -> new HashMap<>())
                .computeIfAbsent(id, i -> new ArrayList<>()).add(guid);
        return Pair.of(id, true);
    }

    public synchronized List<String> getObjectGuids(int customerId, long objectId) {
        return new ArrayList<>(idToGuids.getOrDefault(customerId, Map.of()).getOrDefault(objectId, List.of()));
    }

    public synchronized List<Integer> listCustomers() {
        return new ArrayList<>(customers);
    }

    /** @return the customer's name, or null when it has none */
    public synchronized String getCustomerName(int customerId) {
        return customerNames.get(customerId);
    }

    public synchronized void setCustomerName(int customerId, String name) {
        customerNames.put(customerId, name);
    }

    /**
     * Writes a version of a property group at the given time, replacing one written at the same
     * time. A null value records a delete.
     */
    public synchronized void putVersion(int customerId, int objectType, long objectId, String propertyGroup,
                                        long timestamp, String value) {
        customers.add(customerId);
        properties.computeIfAbsent(new PropertyKey(customerId, objectType, objectId, propertyGroup),
                k -> new TreeMap<>()).put(timestamp, value);
        changeLog.add(new Change(customerId, objectType, objectId, propertyGroup, timestamp, value == null,
                System.currentTimeMillis()));
    }

    /** @return the change log entries from the position (0 = the first) on, at most max of them */
    public synchronized List<Change> getChanges(long from, int max) {
        int start = (int) Math.min(Math.max(from, 0), changeLog.size());
        int end = (int) Math.min(changeLog.size(), (long) start + Math.max(max, 0));
        return new ArrayList<>(changeLog.subList(start, end));
    }

    /** @return the position after the last change log entry */
    public synchronized long getChangeLogEnd() {
        return changeLog.size();
    }

    /**
     * @return the latest version at or before the time (value null for a delete), or null when
     * none was written by then
     */
    public synchronized Map.Entry<Long, String> getVersionAt(int customerId, int objectType, long objectId,
                                                             String propertyGroup, long timestamp) {
        TreeMap<Long, String> versions =
                properties.get(new PropertyKey(customerId, objectType, objectId, propertyGroup));
        return versions == null ? null : versions.floorEntry(timestamp);
    }

    /**
     * @return (object id, version time) of every object of the type whose latest version of the
     * property group at or before the time is not a delete
     */
    public synchronized List<Pair<Long, Long>> getObjectIdsAt(int customerId, int objectType, String propertyGroup,
                                                            long timestamp) {
        List<Pair<Long, Long>> ids = new ArrayList<>();
        for (Map.Entry<PropertyKey, TreeMap<Long, String>> e : properties.entrySet()) {
            PropertyKey k = e.getKey();
            if (k.customerId == customerId && k.objectType == objectType && k.propertyGroup.equals(propertyGroup)) {
                Map.Entry<Long, String> version = e.getValue().floorEntry(timestamp);
                if (version != null && version.getValue() != null) {
                    ids.add(Pair.of(k.objectId, version.getKey()));
                }
            }
        }
        return ids;
    }

    /**
     * Maps one more guid to an existing object id (an object may have several guids).
     */
    public synchronized void associateGuid(int customerId, String guid, long objectId) {
        customers.add(customerId);
        guidToId.computeIfAbsent(customerId, c -> new HashMap<>()).put(guid, objectId);
        List<String> guids = idToGuids.computeIfAbsent(customerId, c -> new HashMap<>())
                .computeIfAbsent(objectId, i -> new ArrayList<>());
        if (!guids.contains(guid)) {
            guids.add(guid);
        }
        nextObjectId = Math.max(nextObjectId, objectId + 1);
    }

    /**
     * @return a copy of every version of the property group by time (null values are deletes);
     * empty when none was written
     */
    public synchronized TreeMap<Long, String> getVersions(int customerId, int objectType, long objectId,
                                                        String propertyGroup) {
        TreeMap<Long, String> versions =
                properties.get(new PropertyKey(customerId, objectType, objectId, propertyGroup));
        return versions == null ? new TreeMap<>() : new TreeMap<>(versions);
    }

    /**
     * @return (object id, latest version at or before the time) of every object of the type whose
     * property group has such a version, deletes included
     */
    public synchronized List<Pair<Long, Map.Entry<Long, String>>> getObjectVersionsAt(int customerId, int objectType,
                                                                                    String propertyGroup, long timestamp) {
        List<Pair<Long, Map.Entry<Long, String>>> result = new ArrayList<>();
        for (Map.Entry<PropertyKey, TreeMap<Long, String>> e : properties.entrySet()) {
            PropertyKey k = e.getKey();
            if (k.customerId == customerId && k.objectType == objectType && k.propertyGroup.equals(propertyGroup)) {
                Map.Entry<Long, String> version = e.getValue().floorEntry(timestamp);
                if (version != null) {
                    result.add(Pair.of(k.objectId, version));
                }
            }
        }
        return result;
    }

    /**
     * @return the value, or null when the key is absent or its expiry time has passed
     */
    public synchronized String getKeyValue(int customerId, String key) {
        KeyValue kv = keyValues.getOrDefault(customerId, Map.of()).get(key);
        if (kv == null || kv.expiryTimeMillis < System.currentTimeMillis()) {
            return null;
        }
        return kv.value;
    }

    public synchronized void setKeyValue(int customerId, String key, String value, long expiryTimeMillis) {
        keyValues.computeIfAbsent(customerId, c -> new HashMap<>()).put(key, new KeyValue(value, expiryTimeMillis));
    }

    public synchronized void deleteKeyValue(int customerId, String key) {
        keyValues.getOrDefault(customerId, new HashMap<>()).remove(key);
    }

    /**
     * Prints every customer with its objects (id, guids, object type, property group, each version
     * time and value) and its key-value entries.
     */
    public synchronized void print(PrintStream out) {
        for (int customerId : customers) {
            out.println("customer " + customerId);
            if (customerNames.containsKey(customerId)) {
                out.println("  name " + customerNames.get(customerId));
            }
            for (Map.Entry<PropertyKey, TreeMap<Long, String>> e : properties.entrySet()) {
                PropertyKey k = e.getKey();
                if (k.customerId != customerId) {
                    continue;
                }
                out.println("  object " + k.objectId + " guid " + getObjectGuids(customerId, k.objectId)
                        + " type " + k.objectType + " (" + typeName(k.objectType) + ") group " + k.propertyGroup);
                for (Map.Entry<Long, String> version : e.getValue().entrySet()) {
                    out.println("    @" + version.getKey() + " "
                            + (version.getValue() == null ? "<deleted>" : version.getValue()));
                }
            }
            for (long id : idsWithNothingStored(customerId)) {
                out.println("  object " + id + " guid " + getObjectGuids(customerId, id) + " (id only, nothing stored)");
            }
            printKeyValues(out, keyValues.getOrDefault(customerId, Map.of()));
        }
        // key-value entries of customers that have no objects (e.g. system-wide entries)
        for (Map.Entry<Integer, Map<String, KeyValue>> c : new TreeMap<>(keyValues).entrySet()) {
            if (customers.contains(c.getKey())) {
                continue;
            }
            out.println("customer " + c.getKey() + " (key-value only)");
            printKeyValues(out, c.getValue());
        }
    }

    /** @return the ids of the customer that guids got but that have nothing stored (e.g. targets of references), in order */
    private Set<Long> idsWithNothingStored(int customerId) {
        Set<Long> ids = new TreeSet<>(idToGuids.getOrDefault(customerId, Map.of()).keySet());
        properties.keySet().stream().filter(k -> k.customerId == customerId).forEach(k -> ids.remove(k.objectId));
        return ids;
    }

    private static String typeName(int objectType) {
        ObjectType type = ObjectType.forNumber(objectType);
        return type == null ? "unknown" : type.name();
    }

    private static void printKeyValues(PrintStream out, Map<String, KeyValue> entries) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, KeyValue> kv : new TreeMap<>(entries).entrySet()) {
            if (kv.getValue().expiryTimeMillis >= now) {
                out.println("  key " + kv.getKey() + " = " + kv.getValue().value);
            }
        }
    }

    /**
     * Reads objects and key-value rows from a store file (as {@link #save} writes it) into this
     * database. The file is JSON: {"objects": [...], "keyValues": [...]}. An object entry holds
     * "customer", "guids", optionally "id" (the object's id, which stored references name; a new
     * one is given when absent), "type" (ObjectType name or number), "group" (default _canonical)
     * and "versions": [{"time": ms, "value": the stored JSON document, or null for a delete}]. An
     * entry without type holds only the guids' id. A key-value row holds "customer", "key",
     * "value" and optionally "expiry" (epoch ms; kept for good when absent). A customer entry
     * ("customers") holds "id" and "name", the customer's name.
     */
    public void load(File file) throws IOException {
        JsonNode root = new ObjectMapper().readTree(file);
        for (JsonNode o : root.path("objects")) {
            int customerId = o.path("customer").asInt();
            List<String> guids = new ArrayList<>();
            o.path("guids").forEach(g -> guids.add(g.asText()));
            long objectId = o.has("id") ? o.get("id").asLong() : getOrCreateObjectId(customerId, guids.get(0)).getLeft();
            guids.forEach(g -> associateGuid(customerId, g, objectId));
            JsonNode type = o.path("type");
            if (type.isMissingNode()) {
                continue;
            }
            int objectType = type.isNumber() ? type.asInt() : ObjectType.valueOf(type.asText()).getNumber();
            for (JsonNode v : o.path("versions")) {
                JsonNode value = v.path("value");
                putVersion(customerId, objectType, objectId, o.path("group").asText("_canonical"), v.path("time").asLong(),
                        value.isNull() || value.isMissingNode() ? null : value.isTextual() ? value.asText() : value.toString());
            }
        }
        for (JsonNode c : root.path("customers")) {
            setCustomerName(c.path("id").asInt(), c.path("name").asText());
        }
        for (JsonNode kv : root.path("keyValues")) {
            setKeyValue(kv.path("customer").asInt(), kv.path("key").asText(), kv.path("value").asText(),
                    kv.path("expiry").asLong(Long.MAX_VALUE));
        }
    }

    /**
     * Writes every object (its guids, versions and id), customer name and key-value row to a store file that
     * {@link #load} reads.
     */
    public synchronized void save(File file) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ArrayNode objects = root.putArray("objects");
        for (Map.Entry<PropertyKey, TreeMap<Long, String>> e : properties.entrySet()) {
            PropertyKey k = e.getKey();
            ObjectNode o = objectEntry(objects, k.customerId, k.objectId);
            ObjectType type = ObjectType.forNumber(k.objectType);
            if (type == null) {
                o.put("type", k.objectType);
            } else {
                o.put("type", type.name());
            }
            o.put("group", k.propertyGroup);
            ArrayNode versions = o.putArray("versions");
            for (Map.Entry<Long, String> version : e.getValue().entrySet()) {
                ObjectNode v = versions.addObject().put("time", version.getKey());
                v.set("value", storedValue(mapper, version.getValue()));
            }
        }
        for (int customerId : new TreeSet<>(idToGuids.keySet())) {
            for (long id : idsWithNothingStored(customerId)) {
                objectEntry(objects, customerId, id);
            }
        }
        ArrayNode names = root.putArray("customers");
        customerNames.forEach((id, name) -> names.addObject().put("id", id).put("name", name));
        ArrayNode rows = root.putArray("keyValues");
        for (Map.Entry<Integer, Map<String, KeyValue>> c : new TreeMap<>(keyValues).entrySet()) {
            for (Map.Entry<String, KeyValue> kv : new TreeMap<>(c.getValue()).entrySet()) {
                rows.addObject().put("customer", c.getKey()).put("key", kv.getKey())
                        .put("value", kv.getValue().value).put("expiry", kv.getValue().expiryTimeMillis);
            }
        }
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, root);
    }

    private ObjectNode objectEntry(ArrayNode objects, int customerId, long objectId) {
        ObjectNode o = objects.addObject().put("customer", customerId).put("id", objectId);
        ArrayNode guids = o.putArray("guids");
        getObjectGuids(customerId, objectId).forEach(guids::add);
        return o;
    }

    /** @return a stored value as JSON: the document itself when it is a JSON object or array, else the text */
    private static JsonNode storedValue(ObjectMapper mapper, String value) {
        if (value == null) {
            return mapper.nullNode();
        }
        try {
            JsonNode node = mapper.readTree(value);
            if (node != null && node.isContainerNode()) {
                return node;
            }
        } catch (IOException e) {
            // not JSON: kept as text
        }
        return mapper.getNodeFactory().textNode(value);
    }
}
