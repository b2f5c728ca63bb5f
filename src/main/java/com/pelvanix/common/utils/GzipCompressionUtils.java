/*
 * Gzip-compresses byte arrays and restores them, entirely in memory; each call builds its own
 * streams, so calls share no state, and I/O failures are rethrown unchecked.
 */
package com.pelvanix.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of byte arrays.
 */
public final class GzipCompressionUtils {

    private GzipCompressionUtils() {
    }

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read only after the try block has closed the gzip stream, because closing writes the
        // gzip trailer; reading earlier would return truncated data.
        return out.toByteArray();
    }

    /** @throws UncheckedIOException when the bytes are not gzip data */
    public static byte[] decompress(byte[] data) {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gzip.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("Not gzip data", e);
        }
    }
}
