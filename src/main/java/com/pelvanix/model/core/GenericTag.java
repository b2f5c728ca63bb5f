/*
 * Represents a tag as a source, a key and a list of values, and flattens it into key:value
 * strings. Equality and hashing cover all three fields. Two tags match only when they have the
 * same source, the same key and the same values in the same order.
 */
package com.pelvanix.model.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A tag of an entity as its source reports it: a key with one or more values.
 */
public class GenericTag {

    private TagSource source;
    private String key;
    private List<String> values = new ArrayList<>();

    public GenericTag() {
    }

    public GenericTag(TagSource source, String key, List<String> values) {
        this.source = source;
        this.key = key;
        // Copies the given list, so later changes to the caller's list do not reach this tag, and
        // null becomes an empty list; setValues, by contrast, stores the list it is given.
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public TagSource getSource() {
        return source;
    }

    public void setSource(TagSource source) {
        this.source = source;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    /**
     * @return the tag as "key:value" strings, one per value; the key alone for a tag without
     *         values
     */
    public List<String> getKeyVals() {
        List<String> keyVals = new ArrayList<>();
        // A tag with no values yields its key alone, so the result is never empty; e.g. key "env"
        // with no values gives ["env"], and with values ["a","b"] gives ["env:a","env:b"].
        if (values == null || values.isEmpty()) {
            keyVals.add(key);
            return keyVals;
        }
        for (String value : values) {
            keyVals.add(key + ":" + value);
        }
        return keyVals;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GenericTag)) {
            return false;
        }
        GenericTag other = (GenericTag) o;
        // Compares the values as lists, so order and duplicates count: [a,b] differs from [b,a].
        return source == other.source && Objects.equals(key, other.key) && Objects.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, key, values);
    }

    @Override
    public String toString() {
        return source + ":" + key + "=" + values;
    }
}
