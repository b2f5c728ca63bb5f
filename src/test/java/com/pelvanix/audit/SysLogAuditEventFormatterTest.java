/*
 * Checks the syslog audit formatter's line: event time, then the customer id and each set field as
 * quoted key=value pairs.
 */
package com.pelvanix.audit;

import static org.junit.Assert.assertEquals;

import com.pelvanix.audit.layout.SysLogAuditEventFormatter;

import org.junit.Test;

public class SysLogAuditEventFormatterTest {

    @Test
    public void formatsSetFieldsAsQuotedPairs() {
        AuditEventDTO event = AuditEventDTO.newBuilder()
                .setTimestamp(0L)
                .setUser("admin")
                .setOperation("DELETE")
                .setDescription("removed \"app1\"")
                .build();
        // Timestamp 0 prints as the UTC epoch start, and quotes inside a value are
        // backslash-escaped.
        assertEquals("1970-01-01T00:00:00Z customerId=\"7\" user=\"admin\" operation=\"DELETE\""
                        + " description=\"removed \\\"app1\\\"\"",
                new SysLogAuditEventFormatter().format(7, event));
    }
}
