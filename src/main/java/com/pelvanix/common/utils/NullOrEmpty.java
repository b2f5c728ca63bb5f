package com.pelvanix.common.utils;

import com.google.common.collect.Multimap;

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

    /** @return true when there is no value (e.g. no time is set) */
    public static boolean isTrue(Long value) {
        return value == null;
    }

    /** @return true when there is no value (e.g. no port is set) */
    public static boolean isTrue(Integer value) {
        return value == null;
    }

    public static boolean isFalse(Integer value) {
        return !isTrue(value);
    }

    /** For a Boolean object (e.g. an optional flag of a vendor object): true when it is not set. */
    public static boolean isTrue(Boolean value) {
        return value == null;
    }

    public static boolean isFalse(Boolean value) {
        return !isTrue(value);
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

    /** @param trim whether a string of only white space counts as empty */
    public static boolean isTrue(String s, boolean trim) {
        return s == null || (trim ? s.trim().isEmpty() : s.isEmpty());
    }

    public static boolean isFalse(String s, boolean trim) {
        return !isTrue(s, trim);
    }

    public static boolean isTrue(Iterable<?> i) {
        return i == null || !i.iterator().hasNext();
    }

    public static boolean isFalse(Iterable<?> i) {
        return !isTrue(i);
    }

    public static boolean isTrue(Multimap<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isFalse(Multimap<?, ?> m) {
        return !isTrue(m);
    }

    public static boolean isTrue(byte[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isFalse(byte[] a) {
        return !isTrue(a);
    }

    public static boolean isTrue(long[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isFalse(long[] a) {
        return !isTrue(a);
    }

    /** For a test that already tells emptiness (such as list.isEmpty()): true when it did. */
    public static boolean isTrue(boolean empty) {
        return empty;
    }

    public static boolean isFalse(boolean empty) {
        return !empty;
    }
}
