package com.pelvanix.model.core.utils;

import com.pelvanix.model.core.AuditLogEntity;
import com.pelvanix.model.protobufs.AuditLogs;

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
     * @return the audit entries a change event carries, as entities; a field the source did not
     *         report stays null
     */
    public static List<AuditLogEntity> transformAuditLogTransferObjectToEntity(List<AuditLogs> auditLogs) {
        List<AuditLogEntity> entities = new ArrayList<>();
        for (AuditLogs log : auditLogs) {
            entities.add(new AuditLogEntity(log.hasUserName() ? log.getUserName() : null,
                    log.hasTimestamp() ? log.getTimestamp() : null,
                    log.hasOperation() ? AuditLogEntity.Operation.valueOf(log.getOperation().name()) : null));
        }
        return entities;
    }
}
