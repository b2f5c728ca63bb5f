package com.pelvanix.storage.config;

import com.pelvanix.audit.AuditEventDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audit events of each customer, in the order they were recorded, kept with the config store.
 */
public class AuditEventDB {
    private final Map<Integer, List<AuditEventDTO>> events = new ConcurrentHashMap<>();

    public void insert(int customerId, AuditEventDTO event) {
        List<AuditEventDTO> list = events.computeIfAbsent(customerId, c -> new ArrayList<>());
        synchronized (list) {
            list.add(event);
        }
    }

    /** Prints each customer's audit events in text format, in the order they were recorded. */
    public void print(java.io.PrintStream out) {
        for (Map.Entry<Integer, List<AuditEventDTO>> e : new java.util.TreeMap<>(events).entrySet()) {
            synchronized (e.getValue()) {
                for (AuditEventDTO event : e.getValue()) {
                    out.println("customer " + e.getKey() + " audit event "
                            + com.google.protobuf.TextFormat.printer().shortDebugString(event));
                }
            }
        }
    }
}
