/*
 * Immutable result of one publish task, pairing the task ID and entity info with an outcome and a
 * message.
 */
package com.pelvanix.programs.publish;

import com.google.common.base.Preconditions;

public class PublishStatus {
    /**
     * PublishEntityTask produces only OK, with an empty message, or ERROR.
     */
    public enum Status {OK, ERROR, RETRY}

    public final long taskId;
    public final EntityPublisherProgram.EntityInfo entityInfo;
    public final Status status;
    public final String message;

    public PublishStatus(long taskId, EntityPublisherProgram.EntityInfo entityInfo, Status status, String message) {
        Preconditions.checkNotNull(entityInfo, "entity info");
        Preconditions.checkNotNull(status, "status");


        this.taskId = taskId;
        this.entityInfo = entityInfo;
        this.status = status;
        // message is not null-checked; an ERROR status copies the exception message, which may be
        // null.
        this.message = message;
    }

    @Override public String toString() {
        return "{taskId=" + taskId + ", entity=" + entityInfo + ", status=" + status + ", message='" + message + '\'' + '}';
    }
}
