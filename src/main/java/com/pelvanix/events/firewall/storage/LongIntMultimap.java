package com.pelvanix.events.firewall.storage;

/**
 * This class serves map data structure of with key as long and val as int array
 */
public class LongIntMultimap extends SizeableMap<Long, int[]> {

    @Override
    public int getKeySizeInBytes(Long key) {
        return SizeHelper.LONG_OBJ_SIZE;
    }

    @Override
    public int getValSizeInBytes(int[] val) {
        // Value size grows by 4 bytes per element, plus the array header.
        return SizeHelper.estimateIntArraySize(val);
    }
}
