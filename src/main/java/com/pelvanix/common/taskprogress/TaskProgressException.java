package com.pelvanix.common.taskprogress;

public class TaskProgressException extends RuntimeException {
}
