package com.pelvanix.model.core.utils;

/**
 * Helpers for audit log.
 */
public final class AuditLogUtils {
    private AuditLogUtils() {
    }
}
