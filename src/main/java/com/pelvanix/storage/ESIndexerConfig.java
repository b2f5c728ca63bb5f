package com.pelvanix.storage;

public class ESIndexerConfig {
}
