package com.pelvanix.audit.layout;

import com.pelvanix.audit.AuditEventDTO;

import java.time.Instant;

/**
 * Formats an audit event as the message part of a syslog line: the event time in ISO-8601 UTC,
 * then key="value" pairs of the fields that are set, e.g.
 * {@code 2026-12-17T03:25:00Z customerId="7" user="admin" operation="LOGIN" status="SUCCESS"}.
 */
public class SysLogAuditEventFormatter implements AuditEventFormatter {

    @Override
    public String format(int customerId, AuditEventDTO event) {
        StringBuilder sb = new StringBuilder(Instant.ofEpochMilli(event.getTimestamp()).toString());
        append(sb, "customerId", String.valueOf(customerId));
        if (event.hasUser()) {
            append(sb, "user", event.getUser());
        }
        if (event.hasSourceIp()) {
            append(sb, "sourceIp", event.getSourceIp());
        }
        if (event.hasOperation()) {
            append(sb, "operation", event.getOperation());
        }
        if (event.hasObjectName()) {
            append(sb, "objectName", event.getObjectName());
        }
        if (event.hasStatus()) {
            append(sb, "status", event.getStatus());
        }
        if (event.hasDescription()) {
            append(sb, "description", event.getDescription());
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        sb.append(' ').append(key).append("=\"")
                .append(value.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\r", "\\r").replace("\n", "\\n")).append('"');
    }
}
