package com.pelvanix.audit.service;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.audit.AuditEventDTO;
import com.pelvanix.audit.layout.AuditEventFormatter;
import com.pelvanix.storage.config.AuditEventDB;

import javax.annotation.Nullable;

/**
 * Records audit events: each is kept in the audit store and sent, formatted, to syslog.
 */
public class AuditLogService {
    private final AuditEventFormatter formatter;
    private final AuditEventDB auditStore;
    private final AuditSysLogService sysLogService;
    private final ListeningExecutorService executor;

    public AuditLogService(AuditEventFormatter formatter, AuditEventDB auditStore,
                           AuditSysLogService sysLogService, ListeningExecutorService executor) {
        this.formatter = formatter;
        this.auditStore = auditStore;
        this.sysLogService = sysLogService;
        this.executor = executor;
    }

    /**
     * Stores the event, then sends its line to syslog, on the service's executor.
     *
     * @param callback told of the outcome when not null
     * @return done once the event is stored and sent; failed when either fails
     */
    public ListenableFuture<Void> audit(int customerId, AuditEventDTO event,
                                        @Nullable FutureCallback<Void> callback) {
        ListenableFuture<Void> done = executor.submit(() -> {
            auditStore.insert(customerId, event);
            sysLogService.send(formatter.format(customerId, event));
            return null;
        });
        if (callback != null) {
            Futures.addCallback(done, callback, MoreExecutors.directExecutor());
        }
        return done;
    }
}
