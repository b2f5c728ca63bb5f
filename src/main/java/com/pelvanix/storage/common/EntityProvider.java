package com.pelvanix.storage.common;

public interface EntityProvider {
}
