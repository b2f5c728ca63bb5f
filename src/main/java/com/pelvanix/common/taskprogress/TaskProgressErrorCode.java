package com.pelvanix.common.taskprogress;

/** Why a task progress operation failed. */
public enum TaskProgressErrorCode {
    ANOTHER_TASK_RUNNING,
    NO_TASK_PROGESS_FOUND,
    TASK_CANT_BE_CANCELLED_BY_CURRENT_USER
}
