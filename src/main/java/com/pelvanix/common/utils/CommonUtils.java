package com.pelvanix.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Iterables;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.pelvanix.model.core.IEntity;

import org.slf4j.Logger;
import org.springframework.core.io.Resource;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Small helpers shared by the programs.
 */
public final class CommonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private CommonUtils() {
    }

    /** Returns the items that are not null, in their order. */
    public static <T> List<T> removeNulls(Iterable<T> items) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Serializes an object to JSON through its getters; null properties are left out. A bean (not a
     * map) also names its class under "@class", as {@link #parseObjectFromJson(String)} reads it back.
     *
     * @throws IllegalArgumentException when the object cannot be serialized
     */
    public static String serializeToJson(Object object) {
        try {
            JsonNode tree = MAPPER.valueToTree(object);
            if (tree.isObject() && !(object instanceof Map) && !tree.has("@class")) {
                ObjectNode named = MAPPER.createObjectNode().put("@class", object.getClass().getName());
                named.setAll((ObjectNode) tree);
                tree = named;
            }
            return MAPPER.writeValueAsString(tree);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot serialize " + object.getClass().getName() + " to JSON", e);
        }
    }

    /**
     * Reads an object of the given class from JSON (UTF-8 bytes); properties the class does not
     * have are ignored.
     *
     * @throws IllegalArgumentException when the bytes are not JSON of that class
     */
    public static <T> T parseObject(byte[] json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot parse " + clazz.getName() + " from JSON", e);
        }
    }

    /**
     * Reads an object of the given class from JSON text; properties the class does not have are
     * ignored.
     *
     * @throws IllegalArgumentException when the text is not JSON of that class
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot parse " + clazz.getName() + " from JSON", e);
        }
    }

    /**
     * Reads an object of the given (generic) type from JSON text, e.g. a list of model keys;
     * properties the classes do not have are ignored.
     *
     * @throws IllegalArgumentException when the text is not JSON of that type
     */
    public static <T> T parseObject(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot parse " + type.getType() + " from JSON", e);
        }
    }

    /**
     * Returns true with the given probability in percent, e.g. rare(0.1) is true about once in a
     * thousand calls; used to sample log lines that would otherwise flood the log.
     */
    public static boolean rare(double pct) {
        return ThreadLocalRandom.current().nextDouble(100.0) < pct;
    }

    /**
     * Returns the host part of a manager id or URL: "https://nsx-manager.example:443/api" and
     * "nsx-manager.example:443" give "nsx-manager.example"; a plain host or IP is returned as is.
     */
    public static String extractHostname(String managerIdOrUrl) {
        String host = managerIdOrUrl;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int path = host.indexOf('/');
        if (path >= 0) {
            host = host.substring(0, path);
        }
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        // One ':' separates a port; more than one is an IPv6 address, kept whole.
        int colon = host.indexOf(':');
        if (colon >= 0 && colon == host.lastIndexOf(':')) {
            host = host.substring(0, colon);
        }
        return host;
    }

    /** @return the host part of a manager id or URL (see extractHostname) */
    public static String getHost(String managerIdOrUrl) {
        return extractHostname(managerIdOrUrl);
    }

    /**
     * Logs an exception with the message and, when given, the objects it concerned.
     */
    public static void logException(Logger logger, Exception e, String message, Collection<?> objects) {
        if (objects == null || objects.isEmpty()) {
            logger.error(message, e);
        } else {
            logger.error("{} for {}", message, objects, e);
        }
    }

    public static void logException(Logger logger, Exception e, String message) {
        logException(logger, e, message, null);
    }

    /**
     * Logs how long an operation took, from its start time (epoch ms) until now; a start time of 0
     * marks the operation's start.
     *
     * @return now, the start time of what follows
     */
    public static long perfLog(Logger logger, String operation, long startTimeMillis) {
        long now = System.currentTimeMillis();
        if (startTimeMillis <= 0) {
            logger.info("PERF {}", operation);
        } else {
            logger.info("PERF {} took {} ms", operation, now - startTimeMillis);
        }
        return now;
    }

    /**
     * Logs how long an operation took, from its start time (epoch ms) until now, with a detail; a
     * start time of 0 marks the operation's start.
     *
     * @return now, the start time of what follows
     */
    public static long perfLog(Logger logger, long startTimeMillis, String operation, String detail) {
        return perfLog(logger, operation + " " + detail, startTimeMillis);
    }

    public static long perfLog(Logger logger, long startTimeMillis, String operation) {
        return perfLog(logger, operation, startTimeMillis);
    }

    /** @return the string member, or null when absent or JSON null */
    public static String getAsString(JsonObject object, String member) {
        JsonElement e = object == null ? null : object.get(member);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public static JsonObject getJsonObject(JsonObject object, String member) {
        JsonElement e = object == null ? null : object.get(member);
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }

    public static JsonArray getJsonArray(JsonObject object, String member) {
        JsonElement e = object == null ? null : object.get(member);
        return e == null || !e.isJsonArray() ? null : e.getAsJsonArray();
    }

    public static boolean getAsBoolean(JsonObject object, String member, boolean defaultValue) {
        JsonElement e = object == null ? null : object.get(member);
        return e == null || e.isJsonNull() ? defaultValue : e.getAsBoolean();
    }

    /** @return the boolean member, false when absent */
    public static boolean getAsBoolean(JsonObject object, String member) {
        return getAsBoolean(object, member, false);
    }

    public static int getAsInt(JsonObject object, String member, int defaultValue) {
        JsonElement e = object == null ? null : object.get(member);
        return e == null || e.isJsonNull() ? defaultValue : e.getAsInt();
    }

    /** @return the int member, 0 when absent */
    public static int getAsInt(JsonObject object, String member) {
        return getAsInt(object, member, 0);
    }

    /** @return the long member, 0 when absent */
    public static long getAsLong(JsonObject object, String member) {
        JsonElement e = object == null ? null : object.get(member);
        return e == null || e.isJsonNull() ? 0L : e.getAsLong();
    }

    /** @return the JSON object text as a map (nested objects as maps, arrays as lists) */
    public static Map<String, Object> jsonObjectToHashMap(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<HashMap<String, Object>>() { });
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a JSON object: " + json, e);
        }
    }

    /** @return the JSON array of objects as a list of maps; empty for empty text */
    public static List<Map> getListOfMaps(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return MAPPER.readValue(json, new TypeReference<List<Map>>() { });
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a JSON array of objects: " + json, e);
        }
    }

    /** @return the strings as a JSON array, in the set's order */
    public static String stringSetToJsonString(Set<String> strings) {
        return serializeToJson(strings);
    }

    /** @return the map as JSON text */
    public static String objectHashMapToJsonString(Map<String, ?> map) {
        return serializeToJson(map);
    }

    /**
     * Reads an object from JSON that names its class in an "@class" property, as the config store
     * writes objects.
     */
    public static <T> T parseObjectFromJson(String json) {
        try {
            ObjectNode node = (ObjectNode) MAPPER.readTree(json);
            JsonNode className = node.remove("@class");
            if (className == null) {
                throw new IllegalArgumentException("JSON names no class: " + json);
            }
            return (T) MAPPER.treeToValue(node, Class.forName(className.asText()));
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot parse object from JSON", e);
        }
    }

    /**
     * @return the guid of an object within a manager, "[managerId]-[id]": the form of the generic
     *         and VMware guids, which the programs look the same objects up by
     */
    public static String getObjectGuid(String id, String managerId) {
        return "[" + managerId + "]-[" + id + "]";
    }

    /** @return the value, or 0 when it is null */
    public static int toInt(Integer value) {
        return value == null ? 0 : value;
    }

    public static int msToSec(long millis) {
        return (int) (millis / 1000L);
    }

    /**
     * Writes 32 hex digits as a uuid, 8-4-4-4-12 and lower case; a string that is already a uuid
     * or has another length is returned as is.
     */
    public static String uuidToString(String hex) {
        if (hex == null || hex.length() != 32) {
            return hex;
        }
        String h = hex.toLowerCase();
        return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20)
                + "-" + h.substring(20);
    }

    /**
     * @return the one element of the collection
     * @throws IllegalArgumentException when it has none or more than one
     */
    public static <T> T firstAndOnlyOf(Collection<T> items) {
        if (items == null || items.size() != 1) {
            throw new IllegalArgumentException("Expected exactly one element, got " + (items == null ? 0 : items.size()));
        }
        return items.iterator().next();
    }

    /** @return the one element of the set, or null when it has none or more than one */
    public static <T> T single(Set<T> items) {
        return items != null && items.size() == 1 ? items.iterator().next() : null;
    }

    /** Calls the consumer on consecutive batches of at most batchSize items, in iteration order. */
    public static <T> void batchIterate(Iterable<T> items, int batchSize, Consumer<List<T>> consumer) {
        if (items == null) {
            return;
        }
        for (List<T> batch : Iterables.partition(items, Math.max(1, batchSize))) {
            consumer.accept(new ArrayList<>(batch));
        }
    }

    /** @return false for null */
    public static boolean toBoolean(Boolean value) {
        return value != null && value;
    }

    public static GsonBuilder getGsonBuilder() {
        return new GsonBuilder().disableHtmlEscaping();
    }

    /**
     * Fills the builder from the protobuf text format resource.
     *
     * @return the message built, as the type of the builder's message
     */
    @SuppressWarnings("unchecked")
    public static <T extends Message> T parse(Resource resource, Message.Builder builder) {
        try (InputStreamReader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
            TextFormat.merge(reader, builder);
            return (T) builder.build();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + resource.getDescription(), e);
        }
    }

    /**
     * @return true when version b is greater than or equal to the base version a, compared number
     * by number: versionGreaterOrEqual("6.2", "6.4.10") is true, versionGreaterOrEqual("6.10",
     * "6.2.1") false (2 < 10); a null version counts as lowest
     */
    public static boolean versionGreaterOrEqual(String a, String b) {
        if (a == null) {
            return true;
        }
        if (b == null) {
            return false;
        }
        String[] pa = a.trim().split("[.-]");
        String[] pb = b.trim().split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? leadingNumber(pa[i]) : 0;
            long vb = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (va != vb) {
                return vb > va;
            }
        }
        return true;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, Math.min(end, 18)));
    }

    /** @return the message as Base64 of its bytes */
    public static String serializeProto(Message.Builder builder) {
        return Base64.getEncoder().encodeToString(builder.build().toByteArray());
    }

    /** Merges the Base64 bytes written by serializeProto into the builder; null (no value) merges none. */
    public static <B extends Message.Builder> B deserializeProto(String serialized, B builder) {
        try {
            builder.mergeFrom(Base64.getDecoder().decode(serialized == null ? "" : serialized));
            return builder;
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("Not a serialized " + builder.getDescriptorForType().getName(), e);
        }
    }

    /** @return the text with every run of whitespace made one space, trimmed */
    public static String removeExtraWhitespaces(String text) {
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }

    /** @return the strings each in single quotes, joined by commas: 'a','b' */
    public static String collectionToCommaSeparatedStringWithSingleQuote(Collection<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('\'').append(item).append('\'');
        }
        return sb.toString();
    }

    /** @return the file's content, or "" when it cannot be read */
    public static String readFileOrEmpty(String path) {
        try {
            return readFile(path);
        } catch (IOException e) {
            return "";
        }
    }

    /** @return the file's content (UTF-8) */
    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** @return the class path resource's content (UTF-8) */
    public static String loadResource(String name) throws IOException {
        try (InputStream in = loadResourceInputStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /** @return a stream over the class path resource */
    public static InputStream loadResourceInputStream(String name) {
        InputStream in = CommonUtils.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
        if (in == null) {
            throw new UncheckedIOException(new IOException("No resource " + name));
        }
        return in;
    }

    /**
     * @return the VLAN id whose two bytes were read in the wrong order, with its bytes swapped:
     * 0x0A00 gives 10
     */
    public static int convertVlanIdInLittleEndianToIntValue(Long value) {
        int v = value.intValue() & 0xFFFF;
        return ((v & 0xFF) << 8) | (v >>> 8);
    }

    /** @return whether the customer id is the system's own (0), which holds deployment-wide data */
    public static boolean isSystemCid(int customerId) {
        return customerId == 0;
    }

    /** @return the key-value key of a node's disk space prediction */
    public static String getDiskSpacePredictionKey(String nodeIid) {
        return "disk_space_prediction_" + nodeIid;
    }

    /**
     * @return the value of the entity's property path (bean properties joined by '.'), or null when
     * a property on the way is missing or null
     */
    public static Object processExpressionSimple(IEntity entity, String propertyPath) {
        Object value = entity;
        for (String p : propertyPath.split("\\.")) {
            if (value == null) {
                return null;
            }
            value = p.equals("modelKey") && value instanceof IEntity ? ((IEntity) value).getModelKey()
                    : com.pelvanix.graph.traversal.model.ModelGraph.getProperty(value, p.trim());
        }
        return value;
    }

    /** System property naming the deployment type (a DeploymentType name), onprem by default. */
    public static final String DEPLOYMENT_TYPE_PROPERTY = "deployment.type";

    /** @return the deployment type from the system property "deployment.type" (onprem by default) */
    public static com.pelvanix.common.DeploymentType getDeploymentType() {
        return com.pelvanix.common.DeploymentType.valueOf(
                System.getProperty(DEPLOYMENT_TYPE_PROPERTY, com.pelvanix.common.DeploymentType.onprem.name()));
    }

    /** @return the system key-value key of the cloud services platform's URL */
    public static String getCspUrlKey() {
        return "csp_url";
    }

    /** @return the system key-value key of the stored cloud services platform credentials */
    public static String getCspCredentialsKey() {
        return "csp_credentials";
    }

    /** @return the system key-value key of the link of the service's organization */
    public static String getNIServiceOrgLinkKey() {
        return "ni_service_org_link";
    }

    /** @return the system key-value key of the base URL entities are published to */
    public static String getServiceBaseUrlKey() {
        return "service_base_url";
    }

    /**
     * @return whether the disk name is that of a host's local device: an ESXi name starting with
     * "mpx." is made up from the host's adapter path, so it is unique only on that host
     */
    public static boolean isLocalDiskName(String diskName) {
        return diskName != null && diskName.startsWith("mpx.");
    }

    /**
     * @return the value's string form, or "" for null (e.g. a vendor id that may be missing)
     */
    public static String nullSafeEmpty(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * @return the distinct values in the comparator's order
     */
    public static <T> Set<T> sort(Collection<T> values, java.util.Comparator<? super T> comparator) {
        java.util.List<T> sorted = new java.util.ArrayList<>(values);
        sorted.sort(comparator);
        return new java.util.LinkedHashSet<>(sorted);
    }

    /**
     * @return the data uncompressed from the Snappy format
     * @throws IllegalStateException with the error message when the data is not valid Snappy data
     */
    public static byte[] uncompressUsingSnappy(byte[] data, String errorMessage) {
        try {
            return org.xerial.snappy.Snappy.uncompress(data);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(errorMessage, e);
        }
    }
}
