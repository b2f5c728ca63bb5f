package com.pelvanix.analytics.api;

public class BucketEntry {
}
