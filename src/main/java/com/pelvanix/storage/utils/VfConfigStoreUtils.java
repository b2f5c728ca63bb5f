package com.pelvanix.storage.utils;

public class VfConfigStoreUtils {
}
