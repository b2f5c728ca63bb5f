package com.pelvanix.model.mapper;

import java.util.UUID;

/**
 * Helpers for the paths computed between network entities (e.g. from a VM's NIC to the switch
 * port it leaves by).
 */
public class ModelPathUtils {

    public ModelPathUtils() {
    }

    /** @return a new random guid for a computed path entity */
    public static String pathRandomGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return the MAC address with its colons and dots removed, so that "00:50:56:ab:cd:ef" and
     * "0050.56ab.cdef" both give "005056abcdef"; null for null
     */
    public static String removeColonOrDotFromMacAddress(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        return macAddress.replaceAll("[:.]", "");
    }
}
