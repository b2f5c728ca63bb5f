package com.pelvanix.common.utils;

public class DistributedSemaphore {

    public static class DistributedSemaphoreTask {
    }
}
