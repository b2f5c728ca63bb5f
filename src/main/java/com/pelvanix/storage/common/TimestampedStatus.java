package com.pelvanix.storage.common;

public class TimestampedStatus {
}
