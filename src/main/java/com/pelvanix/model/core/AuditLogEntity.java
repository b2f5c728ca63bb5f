package com.pelvanix.model.core;

/**
 * A audit log entity, as part of the model.
 */
public class AuditLogEntity {
}
