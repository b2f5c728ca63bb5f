package com.pelvanix.common.taskprogress.contracts;

public interface DistributedTaskProgressManager {
}
