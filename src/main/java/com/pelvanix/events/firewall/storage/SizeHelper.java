/*
 * Rough heap-size arithmetic shared by the Sizeable structures. It combines fixed overheads for
 * headers, references and map entries with per-element costs, and passes each result through
 * MinSizeHelper._align8.
 */
package com.pelvanix.events.firewall.storage;

import com.pelvanix.storage.flowstore.model.MinSizeHelper;

import java.util.Map;

public class SizeHelper {
    public static int MB_TO_BYTES = 1024 * 1024;
    public static int INT_OBJ_SIZE = 16;
    public static int LONG_OBJ_SIZE = 16;

    public static int ARRAY_OVHD = 16;
    public static int MAP_ENTRY_OVHD = 48;

    public static int REF_SIZE = 4;

    public static int OBJ_OVHD = 12;

    public static int estimateIntArraySize(int[] arr) {
        // Header plus four bytes per element, e.g. 5 ints give 16 + 20 = 36 before alignment.
        int size = ARRAY_OVHD + arr.length * 4;
        return MinSizeHelper._align8(size);
    }

    public static int estimateLongArraySize(long[] arr) {
        int size = ARRAY_OVHD + arr.length * 8;
        return MinSizeHelper._align8(size);
    }

    public static int estimateObjArraySize(Object[] arr, int objectSizeBytes) {
        int size = ARRAY_OVHD + arr.length * (REF_SIZE + objectSizeBytes);
        return MinSizeHelper._align8(size);
    }

    public static int estimateMapSize(Map map, int avgKeySize, int avgValSize) {
        double loadFactor = 0.5;
        int size = OBJ_OVHD + map.size() * (avgKeySize + avgValSize + MAP_ENTRY_OVHD);
        // Adds table references at a 0.5 load factor, eight bytes per entry. For example, 10
        // entries with 16-byte keys and values give 12 + 800 = 812, plus 80, which is 892 before
        // alignment.
        size += map.size() * REF_SIZE / (loadFactor);
        return MinSizeHelper._align8(size);
    }

    public static int estimateBitMatrixSize(BitMatrix bitMatrix) {
        int numRows = bitMatrix.getRowCount();
        int size = OBJ_OVHD + ARRAY_OVHD + 8;
        if (numRows > 0) {
            // Uses row 0's BitSet.size(), its allocated bit count, for every row. With 64 bits
            // this gives 16 + 8 = 24.
            int wordSize = MinSizeHelper._align8(ARRAY_OVHD + (bitMatrix.getRow(0).size() / 8));
            size += MinSizeHelper._align8(ARRAY_OVHD + 5 + wordSize) * numRows;
        }
        return MinSizeHelper._align8(size);
    }

}
