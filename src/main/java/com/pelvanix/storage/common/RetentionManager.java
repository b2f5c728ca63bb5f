package com.pelvanix.storage.common;

public class RetentionManager {
}
