package com.pelvanix.model.core;

/**
 * One audit entry of an object: who did what to it and when.
 */
public class AuditLogEntity {

    /** What was done to the object. */
    public enum Operation {
        CREATE,
        UPDATE
    }

    private String userName;
    private Long timestamp;
    private Operation operation;

    public AuditLogEntity() {
    }

    public AuditLogEntity(String userName, Long timestamp, Operation operation) {
        this.userName = userName;
        this.timestamp = timestamp;
        this.operation = operation;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** @return when it was done, in epoch milliseconds as the manager reports it */
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }
}
