package com.pelvanix.storage.config;

public interface EventStateManager {
}
