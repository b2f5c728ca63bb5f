/*
 * Holds added and deleted IP numeric ranges in two hash sets that the constructors fill by
 * copying. A null argument leaves the matching set empty. The getters return the live sets, so
 * callers change them in place.
 */
package com.pelvanix.programs.security.container;

import com.google.common.collect.Sets;
import com.pelvanix.model.denormalized.IPNumericRange;

import java.util.HashSet;
import java.util.Set;

public class NumericRangeUpdateSet {

    private final Set<IPNumericRange> addedIPRanges = new HashSet<>();
    private final Set<IPNumericRange> deletedIPRanges = new HashSet<>();

    public NumericRangeUpdateSet() {
    }

    public NumericRangeUpdateSet(Set<IPNumericRange> addedIPRanges, Set<IPNumericRange> deletedIPRanges) {
        if (addedIPRanges != null) {
            this.addedIPRanges.addAll(addedIPRanges);
        }

        if (deletedIPRanges != null) {
            this.deletedIPRanges.addAll(deletedIPRanges);
        }
    }

    public Set<IPNumericRange> getAddedIPRanges() {
        return addedIPRanges;
    }

    public Set<IPNumericRange> getDeletedIPRanges() {
        return deletedIPRanges;
    }

    /**
     * Wraps each non-null range in a one-element set; a null range becomes a null set, which the
     * main constructor skips, so that side stays empty.
     */
    public NumericRangeUpdateSet(IPNumericRange addedMK, IPNumericRange deleteMK) {
        this(addedMK == null ? null : Sets.newHashSet(addedMK),
                deleteMK == null ? null : Sets.newHashSet(deleteMK));
    }
}
