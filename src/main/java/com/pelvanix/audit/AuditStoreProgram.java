/*
 * Persists audit events. doStart builds an AuditLogService wired to a syslog service, the audit
 * store and a fixed-size executor. execute then decodes the first payload of each incoming message
 * as an AuditEventDTO and hands it to that service. execute reads auditLogService without checking
 * it, so it depends on doStart having succeeded first.
 */
package com.pelvanix.audit;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.ByteString;
import com.pelvanix.audit.layout.AuditEventFormatter;
import com.pelvanix.audit.layout.SysLogAuditEventFormatter;
import com.pelvanix.audit.service.AuditLogService;
import com.pelvanix.audit.service.AuditSysLogService;
import com.pelvanix.common.PelvanixExecutors;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.AuditEventDB;
import com.pelvanix.storage.session.SessionUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class AuditStoreProgram extends BaseSDMProcessor {
    protected SessionUtils sessionUtils;
    protected DebugContext debugContext;
    private AuditLogService auditLogService;
    private AuditEventFormatter auditEventFormatter;
    /**
     * These are static, so every instance shares them, and each successful doStart replaces the
     * syslog service and the service executor.
     */
    private static AuditSysLogService auditSysLogService;
    private static AuditEventDB auditEventDB;
    private static ListeningExecutorService auditDBExecutor;
    private static ListeningExecutorService auditServiceExecutor;

    public AuditStoreProgram() {
    }

    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        String type = inputSDM.getType();
        int customerId = inputSDM.getCustomerId();
        this.logger.info("AuditStoreProgram Message Type {} and Customer Id {}", type, customerId);
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();
        ByteString auditPayload = inputSDM.getPayloads(0);
        AuditEventDTO auditEventDTO = AuditEventDTO.parseFrom(auditPayload);
        // Blocks until the audit write finishes, for at most one minute; a timeout or a failed
        // write comes out of execute as an exception.
        auditLogService.audit(customerId, auditEventDTO, null).get(1, TimeUnit.MINUTES);
        // retSdms is never filled, so this always yields a present but empty list.
        return Optional.of(ImmutableList.copyOf(retSdms));
    }

    protected boolean doStart() {
        // Audit wiring proceeds only once the base processor has started; a false result from the
        // base skips all of it.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        } else {
            auditSysLogService = new AuditSysLogService(this.configStore);
            auditServiceExecutor = PelvanixExecutors.instance().getFixedSizeExecutor("audit-service-exec");

            // A construction failure is logged here and doStart returns false.
            try {
                this.auditLogService = new AuditLogService(new SysLogAuditEventFormatter(), this.configStore.getAuditStore(), auditSysLogService, auditServiceExecutor);
            } catch (Exception e) {
                this.logger.error("error in initializing audit service", e);
                return false;
            }

            return true;
        }

    }
}
