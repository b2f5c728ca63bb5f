package com.pelvanix.storage.flowstore;

public interface Document {
}
