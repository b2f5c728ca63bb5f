package com.pelvanix.storage.common;

public class RetentionData {
}
