/*
 * Immutable, serializable key of two int types and two long ids, used by the top-talkers helper as
 * each result's group key; equals and hashCode both cover all four fields, so equal keys land on
 * the same hash-map entry.
 */
package com.pelvanix.programs.analytics.toptalkers;

import java.io.Serializable;

public class AggregatesKey implements Serializable {

    private final int ot1;
    private final int ot2;
    private final long oid1;
    private final long oid2;

    int getOt1() {
        return ot1;
    }

    int getOt2() {
        return ot2;
    }

    long getOid1() {
        return oid1;
    }

    long getOid2() {
        return oid2;
    }

    AggregatesKey(int ot1, int ot2, long oid1, long oid2) {

        this.ot1 = ot1;
        this.ot2 = ot2;
        this.oid1 = oid1;
        this.oid2 = oid2;
    }

    @Override
    public int hashCode() {
        int result = ot1;
        result = 31 * result + ot2;
        // Folds each long's upper 32 bits into its lower 32 by XOR, as Long.hashCode does, so the
        // high half of an id also affects the hash.
        result = 31 * result + (int) (oid1 ^ (oid1 >>> 32));
        result = 31 * result + (int) (oid2 ^ (oid2 >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        AggregatesKey agg = (AggregatesKey)obj;
        return (this.ot1 == agg.ot1 && this.ot2 == agg.ot2 &&
                this.oid1 == agg.oid1 && this.oid2 == agg.oid2);
    }

    @Override
    public String toString() {
        return "AggregatesKey{" +
                "ot1=" + ot1 +
                ", ot2=" + ot2 +
                ", oid1=" + oid1 +
                ", oid2=" + oid2 +
                '}';
    }

}
