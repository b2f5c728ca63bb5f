/*
 * Sizeable map from Integer keys to long arrays; each key costs a fixed boxed size, and each value
 * is sized by its length.
 */
package com.pelvanix.events.firewall.storage;

public class IntLongMultimap extends SizeableMap<Integer, long[]> {

    @Override
    public int getKeySizeInBytes(Integer key) {
        return SizeHelper.INT_OBJ_SIZE;
    }

    @Override
    public int getValSizeInBytes(long[] val) {
        return SizeHelper.estimateLongArraySize(val);
    }
}
