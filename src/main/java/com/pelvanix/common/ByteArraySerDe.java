package com.pelvanix.common;

/**
 * Turns values into bytes and back, for values that travel between the nodes of a compute grid.
 *
 * @param <T> the type of the values
 */
public interface ByteArraySerDe<T> {

    byte[] serialize(T value);

    T deserialize(byte[] bytes);
}
