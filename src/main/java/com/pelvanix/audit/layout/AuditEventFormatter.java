package com.pelvanix.audit.layout;

import com.pelvanix.audit.AuditEventDTO;

/**
 * Turns an audit event of a customer into one line of text.
 */
public interface AuditEventFormatter {
    String format(int customerId, AuditEventDTO event);
}
