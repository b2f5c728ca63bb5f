package com.pelvanix.storage.config;

public class AuditEventDB {
}
