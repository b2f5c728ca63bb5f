package com.pelvanix.audit.service;

import com.pelvanix.storage.config.ConfigStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends formatted audit lines to syslog through the logger "AUDIT_SYSLOG": the logging
 * configuration of the deployment routes that logger to its syslog server.
 */
public class AuditSysLogService {
    static final String LOGGER_NAME = "AUDIT_SYSLOG";
    private static final Logger syslog = LoggerFactory.getLogger(LOGGER_NAME);

    /**
     * @param configStore the store of the program; the syslog target is the logging
     *                    configuration's, so nothing is read from it
     */
    public AuditSysLogService(ConfigStore configStore) {
    }

    public void send(String line) {
        syslog.info(line);
    }
}
