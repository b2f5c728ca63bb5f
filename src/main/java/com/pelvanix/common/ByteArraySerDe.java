package com.pelvanix.common;

public interface ByteArraySerDe {
}
