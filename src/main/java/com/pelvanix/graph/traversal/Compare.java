/*
 * Both constants compare with Objects.equals, so two nulls count as equal and a null never equals
 * a non-null value.
 */
package com.pelvanix.graph.traversal;

import java.util.Objects;

/** How a property value is compared in a filter. */
public enum Compare {
    EQUAL {
        @Override
        public boolean evaluate(Object actual, Object expected) {
            return Objects.equals(actual, expected);
        }
    },
    NOT_EQUAL {
        @Override
        public boolean evaluate(Object actual, Object expected) {
            return !Objects.equals(actual, expected);
        }
    };

    public abstract boolean evaluate(Object actual, Object expected);
}
