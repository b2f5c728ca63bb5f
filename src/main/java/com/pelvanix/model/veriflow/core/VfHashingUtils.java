package com.pelvanix.model.veriflow.core;

import com.pelvanix.model.veriflow.core.enums.CategoryType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Hashing of the device model: which categories of a device are hashed after topology inference,
 * and the hash (hex SHA-256) of a text.
 */
public final class VfHashingUtils {

    /** The categories the topology-inference output of a device is compared by. */
    public static final Set<CategoryType> TI_CATEGORIES = Collections.unmodifiableSet(EnumSet.of(
            CategoryType.CT_DEVICE, CategoryType.CT_INTERFACE, CategoryType.CT_ARP_TABLE,
            CategoryType.CT_MAC_TABLE, CategoryType.CT_VRFS));

    private VfHashingUtils() {
    }

    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
