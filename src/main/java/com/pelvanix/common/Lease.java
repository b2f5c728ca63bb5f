package com.pelvanix.common;

public interface Lease {
}
