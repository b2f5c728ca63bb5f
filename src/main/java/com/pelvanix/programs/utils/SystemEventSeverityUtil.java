/*
 * Holds two static lookup tables that are filled once when the class loads. The first maps event
 * codes to severity names read from a text-format KeyValues resource. The second maps severity
 * names, without regard to case, to Severity values. getSeverity answers from the first table and
 * mapSeverity from the second, so chaining them turns an event code into a Severity. If the
 * resource is empty or reading it throws an IOException, loading logs an error and leaves the code
 * table empty, so getSeverity returns null for every code.
 */
package com.pelvanix.programs.utils;

import com.google.common.base.Preconditions;
import com.google.protobuf.TextFormat;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.events.KeyValue;
import com.pelvanix.events.KeyValues;
import com.pelvanix.model.core.events.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemEventSeverityUtil {

    public static final String EVENT_SEVERITY_FILE = "system-event-severity.txt";

    /**
     * Event code to severity name; only loadEventSeverity writes it.
     */
    private static final Map<Integer, String> eventSeverityMap = new HashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(SystemEventSeverityUtil.class);
    /**
     * Keys ignore case, so "critical" and "CRITICAL" both find Severity.CRITICAL.
     */
    private static final Map<String, Severity> vrniToNSXSeverityMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Both tables are filled during class initialization, before any static method can run.
        loadEventSeverity(EVENT_SEVERITY_FILE);
        setVrniToNSXSeverityMap();
    }

    private static void setVrniToNSXSeverityMap() {
        vrniToNSXSeverityMap.put("Critical", Severity.CRITICAL);
        vrniToNSXSeverityMap.put("Warning", Severity.MAJOR);
        vrniToNSXSeverityMap.put("Moderate", Severity.HIGH);
        vrniToNSXSeverityMap.put("Info", Severity.INFO);
    }

    private SystemEventSeverityUtil () {}

    /**
     *
     * @param eventCode
     * @return severity value in string i.e Critical, Warning., Moderate, Info
     */
    public static String getSeverity(int eventCode) {
        // Returns null for a code absent from the resource, or for every code when loading failed.
        return eventSeverityMap.get(eventCode);
    }

    private static void loadEventSeverity(String path) {
        String content = null;
        KeyValues.Builder kvsBldr = null;
        try {
            content = getFileContentAsString(path);
            if (NullOrEmpty.isTrue(content)) {
                logger.error("Empty or no file {}", SystemEventSeverityUtil.EVENT_SEVERITY_FILE);
                return;
            }

            kvsBldr = KeyValues.newBuilder();
            // Parses the content as protobuf text format into the builder;
            // TextFormat.ParseException is an IOException, so a malformed file lands in the catch
            // below.
            TextFormat.merge(content, kvsBldr);
        } catch (IOException e) {
            kvsBldr = null;
            logger.error("Error while reading file {}", EVENT_SEVERITY_FILE);
        }

        if (kvsBldr == null) {
            logger.error("Error while loading file {}", EVENT_SEVERITY_FILE);
            return;
        }

        // extracting severity and corresponding event codes in the map. If an event code was already
        // present in the map then we don't overwrite it.
        for (KeyValue kv : kvsBldr.getKeyValueList()) {
            // Each value must be a comma list of integers with optional spaces; "101, 102,103"
            // gives codes 101, 102 and 103 under that entry's severity name.
            String[] tmp = kv.getValue().split("\\s*,\\s*");
            for (String eventCodeStr : tmp) {
                int eventCode = Integer.parseInt(eventCodeStr);
                // putIfAbsent keeps the first severity listed for a code, so the order of entries
                // in the resource settles conflicts.
                eventSeverityMap.putIfAbsent(eventCode, kv.getKey());
            }
        }
    }

    private static String getFileContentAsString(String filePath) throws IOException {
        // try-with-resources closes the stream after it is read fully as UTF-8.
        try (InputStream is = CommonUtils.loadResourceInputStream(filePath)) {
            String content = IOUtils.toString(is, StandardCharsets.UTF_8);
            return content;
        }
    }

    public static Severity mapSeverity(String severity) {
        // A null name fails fast, and an unknown name returns null.
        Preconditions.checkNotNull(severity);
        return vrniToNSXSeverityMap.get(severity);
    }
}
