/*
 * Holds a fixed-size bit set packed into 64-bit words, and a caller-supplied id that equals and
 * hashCode ignore.
 */
package com.pelvanix.programs.flow.ruleengine;

import java.util.Arrays;

class BitVector {
    //this could be set of ints as well. Going with longs.
    final long v[];
    final int id; //user provided id, not used for comparison

    BitVector(final int sizeInLongs, final int id) {
        // Java zero-fills new arrays, so every bit starts cleared.
        this.v = new long[sizeInLongs];
        this.id = id;
    }

    private BitVector(final long[] c, final int id) {
        this.v = Arrays.copyOf(c, c.length);
        this.id = id;
    }

    /**
     * Arrays.copyOf gives the copy its own words, so later setBit or unsetBit calls on the copy
     * leave this vector unchanged.
     */
    BitVector copy(final int id) {
        return new BitVector(this.v, id);
    }

    void setBit(final int pos) {
        // For example, pos 70 maps to word 1, bit 6.
        final int jump = pos / 64;
        final int bit = pos % 64;
        v[jump] |= (1L << bit);
    }

    void unsetBit(final int pos) {

        final int jump = pos / 64;
        final int bit = pos % 64;
        v[jump] &= ~(1L << bit);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BitVector bitVector = (BitVector) o;

        return Arrays.equals(v, bitVector.v);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(v);
    }
}
