package com.pelvanix.common;

public interface Callable {
}
