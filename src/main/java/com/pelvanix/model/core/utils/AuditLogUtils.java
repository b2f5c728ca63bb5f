package com.pelvanix.model.core.utils;

import com.google.common.collect.ArrayListMultimap;
import com.googlecode.protobuf.format.JsonFormat;
import com.pelvanix.model.core.AuditLogEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.AuditLogEntry;
import com.pelvanix.model.protobufs.AuditLogs;
import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the audit entries of objects.
 */
public final class AuditLogUtils {
    private AuditLogUtils() {
    }

    /**
     * @return the creation entry and, when the object was modified after it, the last
     *         modification entry, from what a manager reports of an object; an entry whose user
     *         and time are both unknown is left out
     */
    public static List<AuditLogEntity> getAuditLogEntities(String createUser, Long createTime,
                                                           String lastModifiedUser, Long lastModifiedTime) {
        List<AuditLogEntity> entities = new ArrayList<>();
        if (createUser != null || createTime != null) {
            entities.add(new AuditLogEntity(createUser, createTime, AuditLogEntity.Operation.CREATE));
        }
        boolean modifiedLater = lastModifiedTime != null && (createTime == null || lastModifiedTime > createTime);
        if (modifiedLater || (lastModifiedTime == null && lastModifiedUser != null)) {
            entities.add(new AuditLogEntity(lastModifiedUser, lastModifiedTime, AuditLogEntity.Operation.UPDATE));
        }
        return entities;
    }

    /**
     * @return the audit entries of a vendor object's audit log string (protobuf JSON of
     *         {@link AuditLogs}), or null when there is none or it does not parse
     */
    public static AuditLogs parse(String auditLogString, Logger logger) {
        if (auditLogString == null || auditLogString.trim().isEmpty()) {
            return null;
        }
        AuditLogs.Builder builder = AuditLogs.newBuilder();
        try {
            JsonFormat.merge(auditLogString, builder);
        } catch (JsonFormat.ParseException e) {
            logger.warn("Cannot parse audit logs: {}", e.getMessage());
            return null;
        }
        return builder.build();
    }

    /** @return the audit entries by the moid of the object they are of, in the order reported */
    public static ArrayListMultimap<String, AuditLogEntity> auditLogsGroupbyMoid(AuditLogs auditLogs) {
        ArrayListMultimap<String, AuditLogEntity> byMoid = ArrayListMultimap.create();
        if (auditLogs != null) {
            for (AuditLogEntry entry : auditLogs.getAuditLogList()) {
                byMoid.put(entry.getMoid(), toEntity(entry));
            }
        }
        return byMoid;
    }

    /**
     * Sets on each entity its audit entries: those whose moid is the entity's vendor id, or, with
     * allEntries, every entry (the log is of the entities as a whole, e.g. of a membership).
     */
    public static void attachAuditLogs(List<IEntity> entities, AuditLogs auditLogs, boolean allEntries) {
        if (auditLogs == null) {
            return;
        }
        ArrayListMultimap<String, AuditLogEntity> byMoid = auditLogsGroupbyMoid(auditLogs);
        for (IEntity entity : entities) {
            List<AuditLogEntity> entries = allEntries ? new ArrayList<>(byMoid.values())
                    : new ArrayList<>(byMoid.get(entity.getVendorId()));
            if (!entries.isEmpty()) {
                entity.setAuditLogEntities(entries);
            }
        }
    }

    /** {@link #parse} and {@link #attachAuditLogs}: nothing is attached when the string holds no entries. */
    public static void attachAudits(List<IEntity> entities, String auditLogString, Logger logger, boolean allEntries) {
        attachAuditLogs(entities, parse(auditLogString, logger), allEntries);
    }

    private static AuditLogEntity toEntity(AuditLogEntry entry) {
        AuditLogEntity.Operation operation = "CREATE".equalsIgnoreCase(entry.getOperation())
                ? AuditLogEntity.Operation.CREATE : AuditLogEntity.Operation.UPDATE;
        return new AuditLogEntity(entry.hasUserName() ? entry.getUserName() : null,
                entry.hasTimestamp() ? entry.getTimestamp() : null, operation);
    }

    /**
     * @return the audit entries a change event carries, as entities, in the order reported
     */
    public static List<AuditLogEntity> transformAuditLogTransferObjectToEntity(List<AuditLogs> auditLogs) {
        List<AuditLogEntity> entities = new ArrayList<>();
        for (AuditLogs log : auditLogs) {
            for (AuditLogEntry entry : log.getAuditLogList()) {
                entities.add(toEntity(entry));
            }
        }
        return entities;
    }
}
