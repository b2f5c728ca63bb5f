/*
 * Sizeable map from Long to Integer, where every key and every value costs a fixed 16 bytes.
 */
package com.pelvanix.events.firewall.storage;

public class LongIntMap extends SizeableMap<Long, Integer> {

    @Override
    public int getKeySizeInBytes(Long key) {
        return SizeHelper.LONG_OBJ_SIZE;
    }

    @Override
    public int getValSizeInBytes(Integer val) {
        return 16;
    }
}
