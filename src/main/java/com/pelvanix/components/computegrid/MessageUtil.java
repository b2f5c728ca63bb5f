package com.pelvanix.components.computegrid;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

/**
 * Carries the requests and results of compute-grid jobs in the payload bytes of their messages,
 * as serialized Java objects.
 */
public final class MessageUtil {

    private MessageUtil() {
    }

    /** @param object a Serializable object (a request, or a collection of results) */
    public static ByteString serializeBytes(Object object) {
        if (!(object instanceof Serializable)) {
            throw new IllegalArgumentException("Not serializable: " + (object == null ? null : object.getClass()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ByteString.copyFrom(bytes.toByteArray());
    }

    /** @return the object serializeBytes wrote, as the class */
    @SuppressWarnings("unchecked")
    public static <T> T deserializeBytes(ByteString bytes, Class<?> clazz) {
        try (ObjectInputStream in = new ObjectInputStream(bytes.newInput())) {
            return (T) clazz.cast(in.readObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
