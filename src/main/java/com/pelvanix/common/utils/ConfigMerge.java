package com.pelvanix.common.utils;

public interface ConfigMerge {
}
