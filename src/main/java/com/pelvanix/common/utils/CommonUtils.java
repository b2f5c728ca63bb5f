package com.pelvanix.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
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
     * Serializes an object to JSON through its getters; null properties are left out.
     *
     * @throws IllegalArgumentException when the object cannot be serialized
     */
    public static String serializeToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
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
}
