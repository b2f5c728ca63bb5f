package com.pelvanix.storage.config;

public class ChangeLogESIndexer {
}
