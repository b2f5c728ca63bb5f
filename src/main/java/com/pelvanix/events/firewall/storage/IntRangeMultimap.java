/*
 * Sizeable map from Integer keys to Range arrays. Each value is estimated as array overhead plus
 * one reference and 32 bytes per Range.
 */
package com.pelvanix.events.firewall.storage;

import com.pelvanix.events.firewall.mask.RangeMaskingHelper;

public class IntRangeMultimap extends SizeableMap<Integer, RangeMaskingHelper.Range[]> {

    @Override
    public int getKeySizeInBytes(Integer key) {
        return SizeHelper.INT_OBJ_SIZE;
    }

    @Override
    public int getValSizeInBytes(RangeMaskingHelper.Range[] val) {
        return SizeHelper.estimateObjArraySize(val, 32);
    }
}
