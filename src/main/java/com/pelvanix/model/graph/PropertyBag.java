package com.pelvanix.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Named properties of a graph node, edge or path, kept in the order they were set. Setting a
 * property again replaces its value.
 */
public class PropertyBag {

    /** One property: a key and its value. */
    public static class PropertyObject {
        private final String key;
        /** Stored with its class, so that it reads back as the object it was. */
        @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
        private final Object value;

        @JsonCreator
        public PropertyObject(@JsonProperty("key") String key, @JsonProperty("value") Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PropertyObject)) {
                return false;
            }
            PropertyObject that = (PropertyObject) o;
            return Objects.equals(key, that.key) && Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, value);
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public PropertyBag() {
    }

    public PropertyBag(PropertyObject... propertyObjects) {
        for (PropertyObject po : propertyObjects) {
            setProperty(po.getKey(), po.getValue());
        }
    }

    /**
     * @return a new bag holding the properties of the given one, or an empty bag for null
     */
    public static PropertyBag copy(PropertyBag other) {
        PropertyBag copy = new PropertyBag();
        if (other != null) {
            copy.properties.putAll(other.properties);
        }
        return copy;
    }

    /**
     * @return one bag with the properties of all given bags; a later bag's value wins for a key
     */
    public static PropertyBag merge(List<PropertyBag> bags) {
        PropertyBag merged = new PropertyBag();
        if (bags != null) {
            for (PropertyBag bag : bags) {
                if (bag != null) {
                    merged.properties.putAll(bag.properties);
                }
            }
        }
        return merged;
    }

    public PropertyBag setProperty(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** @return the property of the key, absent when the bag has none */
    public Optional<PropertyObject> find(String key) {
        return properties.containsKey(key) ? Optional.of(new PropertyObject(key, properties.get(key))) : Optional.empty();
    }

    public Object removeProperty(String key) {
        return properties.remove(key);
    }

    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    /**
     * @return whether the bag holds the key with a value equal to the given one
     */
    public boolean hasPropertyValue(String key, Object value) {
        return properties.containsKey(key) && Objects.equals(properties.get(key), value);
    }

    public List<PropertyObject> getProperties() {
        List<PropertyObject> list = new ArrayList<>(properties.size());
        properties.forEach((k, v) -> list.add(new PropertyObject(k, v)));
        return list;
    }

    /** The properties as stored, in order. */
    @JsonProperty("properties")
    private void setProperties(List<PropertyObject> propertyObjects) {
        properties.clear();
        for (PropertyObject propertyObject : propertyObjects) {
            properties.put(propertyObject.getKey(), propertyObject.getValue());
        }
    }

    @JsonIgnore
    public Collection<String> getKeys() {
        return properties.keySet();
    }

    @JsonIgnore
    public boolean isEmpty() {
        return properties.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PropertyBag && properties.equals(((PropertyBag) o).properties));
    }

    @Override
    public int hashCode() {
        return properties.hashCode();
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
