package com.pelvanix.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Null-or-empty tests: isTrue when the value is null or has nothing in it, isFalse otherwise.
 */
public final class NullOrEmpty {

    private NullOrEmpty() {
    }

    public static boolean isTrue(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isFalse(String s) {
        return !isTrue(s);
    }

    public static boolean isTrue(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isFalse(Collection<?> c) {
        return !isTrue(c);
    }

    public static boolean isTrue(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isFalse(Map<?, ?> m) {
        return !isTrue(m);
    }

    public static boolean isTrue(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isFalse(Object[] a) {
        return !isTrue(a);
    }
}
