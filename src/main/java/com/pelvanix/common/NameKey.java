package com.pelvanix.common;

import java.util.Objects;

/**
 * A name with the key (model key string) of what it names; the key is null for a plain value such
 * as an IP address.
 */
public class NameKey {

    private final String name;
    private final String key;

    public NameKey(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NameKey)) {
            return false;
        }
        NameKey that = (NameKey) o;
        return Objects.equals(name, that.name) && Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, key);
    }

    @Override
    public String toString() {
        return key == null ? name : name + "(" + key + ")";
    }
}
