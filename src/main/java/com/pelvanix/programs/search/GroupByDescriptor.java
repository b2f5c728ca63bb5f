/*
 * Mutable settings holder for one group-by: the property to group on, flags for how group ids and
 * names are formed, properties to aggregate, optional id and alternate-name functions, and extra
 * key/value properties. Its set and map belong to the descriptor: setters copy entries into them
 * rather than keeping the caller's collections. equals and hashCode cover every field except the
 * two functions. copy produces a descriptor with new containers that share the same elements and
 * functions.
 */
package com.pelvanix.programs.search;

import com.google.common.base.Function;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class GroupByDescriptor {
    private String groupProperty;
    /**
     * By default the three boolean flags start false and groupPropertyPresent starts true.
     */
    private boolean useAltNameGroupId = false;
    private boolean useGroupIdAsName = false;
    private Set<String> aggregationProperties = new HashSet<>();
    private String alternateName;
    private ObjectType objectType;
    private final Map<String, Object> properties = new HashMap<>();
    private boolean modelKey = false;
    private Function<Object, String> groupIdFn;
    private Function<Object, String> groupAltNameFn;
    private boolean groupPropertyPresent = true;

    public String getGroupProperty() {
        return groupProperty;
    }

    public void setGroupProperty(String groupProperty) {
        this.groupProperty = groupProperty;
    }

    public boolean isUseAltNameGroupId() {
        return useAltNameGroupId;
    }

    public void setUseAltNameGroupId(boolean useAltNameGroupId) {
        this.useAltNameGroupId = useAltNameGroupId;
    }

    /**
     * Returns the live set, so changes made through it alter this descriptor's equality and hash.
     */
    public Set<String> getAggregationProperties() {
        return aggregationProperties;
    }

    public void setAggregationProperties(Set<String> aggregationProperties) {
        // Clears and then copies, so later changes to the caller's set do not reach this
        // descriptor; null leaves the set empty.
        this.aggregationProperties.clear();
        if (aggregationProperties != null) {
            this.aggregationProperties.addAll(aggregationProperties);
        }
    }

    public String getAlternateName() {
        return alternateName;
    }

    public void setAlternateName(String alternateName) {
        this.alternateName = alternateName;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public boolean isModelKey() {
        return modelKey;
    }

    public void setModelKey(boolean modelKey) {
        this.modelKey = modelKey;
    }

    public boolean isUseGroupIdAsName() {
        return useGroupIdAsName;
    }

    public void setUseGroupIdAsName(boolean useGroupIdAsName) {
        this.useGroupIdAsName = useGroupIdAsName;
    }

    /**
     * Returns the live map; edits through it change this descriptor's equality and hash.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(List<Pair<String, Object>> props) {
        // Replaces all entries. Within the list a repeated key keeps its last value, e.g.
        // [(k,1),(k,2)] leaves k=2.
        this.properties.clear();
        if (props != null) {
            for (Pair<String, Object> prop : props) {
                this.properties.put(prop.getKey(), prop.getValue());
            }
        }
    }

    /**
     * Merges without clearing: existing keys absent from props survive, and keys in props
     * overwrite older values.
     */
    public void addProperties(List<Pair<String, Object>> props) {
        if (props != null) {
            for (Pair<String, Object> prop : props) {
                this.properties.put(prop.getKey(), prop.getValue());
            }
        }
    }

    public Function<Object, String> getGroupIdFn() {
        return groupIdFn;
    }

    public void setGroupIdFn(Function<Object, String> altNameFn) {
        this.groupIdFn = altNameFn;
    }

    public Function<Object, String> getGroupAltNameFn() {
        return groupAltNameFn;
    }

    public void setGroupAltNameFn(Function<Object, String> groupAltNameFn) {
        this.groupAltNameFn = groupAltNameFn;
    }

    public boolean isGroupPropertyPresent() {
        return groupPropertyPresent;
    }

    public void setGroupPropertyPresent(boolean groupPropertyPresent) {
        this.groupPropertyPresent = groupPropertyPresent;
    }

    /**
     * groupIdFn and groupAltNameFn are not compared, so descriptors differing only in those
     * functions are equal; hashCode leaves them out too, keeping the two consistent.
     */
    @Override public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final GroupByDescriptor that = (GroupByDescriptor) o;

        if (modelKey != that.modelKey) {
            return false;
        }
        if (useAltNameGroupId != that.useAltNameGroupId) {
            return false;
        }
        if (useGroupIdAsName != that.useGroupIdAsName) {
            return false;
        }
        if (!aggregationProperties.equals(that.aggregationProperties)) {
            return false;
        }
        if (alternateName != null ? !alternateName.equals(that.alternateName) : that.alternateName != null) {
            return false;
        }
        if (groupProperty != null ? !groupProperty.equals(that.groupProperty) : that.groupProperty != null) {
            return false;
        }
        // objectType is compared by reference with !=, not through equals.
        if (objectType != that.objectType) {
            return false;
        }
        if (!properties.equals(that.properties)) {
            return false;
        }
        if (groupPropertyPresent != that.groupPropertyPresent) {
            return false;
        }

        return true;
    }

    /**
     * Recomputed on every call from mutable fields, so a descriptor changed after being added to a
     * hash set or used as a map key is looked up under a different hash.
     */
    @Override public int hashCode() {
        int result = groupProperty != null ? groupProperty.hashCode() : 0;
        result = 31 * result + (useGroupIdAsName ? 1 : 0);
        result = 31 * result + (useAltNameGroupId ? 1 : 0);
        result = 31 * result + aggregationProperties.hashCode();
        result = 31 * result + (alternateName != null ? alternateName.hashCode() : 0);
        result = 31 * result + (objectType != null ? objectType.hashCode() : 0);
        result = 31 * result + properties.hashCode();
        result = 31 * result + (modelKey ? 1 : 0);
        result = 31 * result + (groupPropertyPresent ? 1 : 0);
        return result;
    }

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("GroupByDescriptor{");
        sb.append("modelKey=").append(modelKey);
        sb.append(", groupProperty='").append(groupProperty).append('\'');
        sb.append(", useAltNameGroupId=").append(useAltNameGroupId);
        sb.append(", useGroupIdAsName=").append(useGroupIdAsName);
        sb.append(", aggregationProperties='").append(aggregationProperties).append('\'');
        sb.append(", alternateName='").append(alternateName).append('\'');
        sb.append(", objectType=").append(objectType);
        sb.append(", properties=").append(properties);
        sb.append(", groupPropertyPresent=").append(groupPropertyPresent);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The copy gets new set and map containers holding the same elements, so adding to one
     * descriptor's collections leaves the other's unchanged. The function objects and property
     * values are shared by reference.
     */
    public GroupByDescriptor copy() {
        final GroupByDescriptor copy = new GroupByDescriptor();
        copy.groupProperty = groupProperty;
        copy.useAltNameGroupId = useAltNameGroupId;
        copy.useGroupIdAsName = useGroupIdAsName;
        copy.aggregationProperties.addAll(aggregationProperties);
        copy.alternateName = alternateName;
        copy.objectType = objectType;
        copy.properties.putAll(properties);
        copy.modelKey = modelKey;
        copy.groupIdFn = groupIdFn;
        copy.groupAltNameFn = groupAltNameFn;
        copy.groupPropertyPresent = groupPropertyPresent;
        return copy;
    }
}
