package com.pelvanix.model.flow;

import com.pelvanix.model.denormalized.FlowTag;

import java.util.BitSet;
import java.util.Collection;

/**
 * Packs the type tags of a flow into a short string: the hex digits of a bit set with one bit
 * per tag number (bit n set for the tag whose number is n), lowest bits last.
 */
public final class FlowTypeTagHelper {

    private static final FlowTypeTagHelper INSTANCE = new FlowTypeTagHelper();

    private FlowTypeTagHelper() {
    }

    public static FlowTypeTagHelper get() {
        return INSTANCE;
    }

    /**
     * @return the packed tags, "" for no tags; equal tag sets give equal strings
     */
    public String serialize(Collection<FlowTag> tags) {
        BitSet bits = new BitSet();
        for (FlowTag tag : tags) {
            bits.set(tag.getNumber());
        }
        StringBuilder hex = new StringBuilder();
        byte[] bytes = bits.toByteArray();
        for (int i = bytes.length - 1; i >= 0; i--) {
            hex.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return hex.toString();
    }
}
