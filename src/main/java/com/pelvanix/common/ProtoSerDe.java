/*
 * Turns protobuf messages of one generated class into their wire bytes and back: serialize asks
 * the message for its own bytes, and deserialize calls the class's static parseFrom(byte[]) by
 * reflection and casts what it returns.
 */
package com.pelvanix.common;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Protobuf messages of one class as their wire bytes.
 *
 * @param <T> the message class
 */
public class ProtoSerDe<T extends Message> implements ByteArraySerDe<T> {

    private final Class<T> messageClass;

    public ProtoSerDe(Class<T> messageClass) {
        this.messageClass = messageClass;
    }

    @Override
    public byte[] serialize(T value) {
        return value.toByteArray();
    }

    @Override
    public T deserialize(byte[] bytes) {
        try {
            // The method is looked up again on each call; a class without a public
            // parseFrom(byte[]) lands in the ReflectiveOperationException branch below.
            Method parseFrom = messageClass.getMethod("parseFrom", byte[].class);
            return messageClass.cast(parseFrom.invoke(null, (Object) bytes));
        } catch (InvocationTargetException e) {
            // Bytes that do not parse as this message become IllegalArgumentException; any other
            // failure thrown inside parseFrom becomes IllegalStateException.
            if (e.getCause() instanceof InvalidProtocolBufferException) {
                throw new IllegalArgumentException("Not a " + messageClass.getName(), e.getCause());
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(messageClass.getName() + " is not a generated message class", e);
        }
    }
}
