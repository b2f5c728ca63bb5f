/*
 * Holds the arguments of a scope request: up to two scopes, a group criteria object type, a time
 * window and filter options. A Scope carries a key list, an optional parent scope and a
 * PropertyBag. A PropertyBag is a list of key-value pairs searched in insertion order. All fields
 * are public and mutable, and the no-argument constructors leave most fields at their defaults.
 */
package com.pelvanix.programs.plan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.flowstore.FlowConstants;

import java.util.ArrayList;
import java.util.List;

public class ScopeArgs {
    public Scope arg1;
    public Scope arg2;
    public long lowerBound;
    public long upperBound;
    public int groupCriteria;
    public boolean biDirectional = false;
    public List<String> tagKeys = new ArrayList<>();
    public FlowConstants.FlowFilters flowFilter = FlowConstants.FlowFilters.ACTION_ALLOW;
    public List<String> rulesSelected = Lists.newArrayList();


    public ScopeArgs(Scope arg1, Scope arg2, int groupCriteria, long lowerBound, long upperBound) {
        // At least one scope must be given, though either one may still be null. The criteria
        // number must map to an ObjectType, since protobuf valueOf(int) returns null for unknown
        // numbers. The bounds are stored without checking their order.
        Preconditions.checkArgument(arg1 != null || arg2 != null, "One of arg1 %s or arg2 %s", arg1, arg2);
        Preconditions.checkArgument(ObjectType.valueOf(groupCriteria) != null, "Group Criteria %s invalid", groupCriteria);
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.groupCriteria = groupCriteria;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Leaves the scopes null and the numbers zero, while biDirectional, tagKeys, flowFilter and
     * rulesSelected keep their initializers.
     */
    public ScopeArgs() {
    }

    public static class Scope {
        public Scope parent;
        public List<String> key;
        public PropertyBag propertyBag;

        /**
         * Copies the key list into a new one, so later changes to the caller's list do not show
         * here; a null or empty list gives an empty list.
         */
        public Scope(Scope parent, List<String> key, PropertyBag propertyBag) {
            this.parent = parent;
            this.key = new ArrayList<>();
            if (NullOrEmpty.isFalse(key)) {
                this.key.addAll(key);
            }
            this.propertyBag = propertyBag;
        }

        /**
         * Leaves key and propertyBag null, unlike the other constructor.
         */
        public Scope() {
        }

        @Override
        public String toString() {
            // Prints the parent scope recursively, so a long parent chain gives a long string.
            final StringBuilder sb = new StringBuilder("Scope{");
            sb.append("parent=").append(parent);
            sb.append(", keys=").append(key);

            sb.append(", propertyBag=").append(propertyBag);
            sb.append('}');
            return sb.toString();
        }
    }


    public static class PropertyBag {
        public final List<KV> properties ;
        public PropertyBag() {
            properties = new ArrayList<>();
        }
        public PropertyBag(List<KV> properties) {
            this.properties = new ArrayList<>();
            if(NullOrEmpty.isFalse(properties)) {
                this.properties.addAll(properties);
            }
        }

        @JsonIgnore
        public Object getProperty(String propertyName) {

            // A linear scan that returns the first entry whose key matches. A KV with a null key
            // makes this throw NullPointerException.
            for(KV entry : properties) {
                if(entry.key.equals(propertyName)) {
                    return entry.value;
                }
            }
            return null;
        }

        @JsonIgnore
        public boolean hasProperty(String propertyName) {

            for(KV entry : properties) {
                if(entry.key.equals(propertyName)) {
                    return true;
                }
            }
            return false;
        }

        @JsonIgnore
        public Object getProperty(String propertyName, Object defaultValue) {
            // A property that is present with a null value also yields the default; use
            // hasProperty to tell the two cases apart.
            Object value = getProperty(propertyName);
            return value == null ? defaultValue : value;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PropertyBag{");
            sb.append("properties=").append(properties);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Appends without replacing, so after setProperty("a", 1) and setProperty("a", 2),
         * getProperty("a") still returns 1.
         */
        public void setProperty(String key, Object value) {
            properties.add(new KV(key, value));
        }
    }

    public static class KV {
        public String key;
        public Object value;

        public KV() {
        }

        public KV(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("KV{");
            sb.append("key='").append(key).append('\'');
            sb.append(", value=").append(value);
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        // Leaves out groupCriteria, biDirectional, tagKeys, flowFilter and rulesSelected.
        final StringBuilder sb = new StringBuilder("ScopeArgs{");
        sb.append("arg1=").append(arg1);
        sb.append(", arg2=").append(arg2);
        sb.append(", lowerBound=").append(lowerBound);
        sb.append(", upperBound=").append(upperBound);
        sb.append('}');
        return sb.toString();
    }
}
