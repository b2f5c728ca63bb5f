/*
 * Configures one exists check: two positional properties, optional per-position alternate names,
 * presence flags and id conversion functions, plus relation properties whose values are attached
 * to each entry. Setters copy into the held collections and a null argument empties them; getters
 * return the live collections, so changes through them alter the descriptor.
 */
package com.pelvanix.programs.search;

import com.google.common.base.Function;
import com.pelvanix.common.utils.NullOrEmpty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExistsDescriptor {

    /**
     * The properties to use to check for existence.
     */
    private final List<String> existProps = new ArrayList<>();
    /**
     * If the property of the document has an alternate name, provide this array to retrieve it and place in the Exists.
     */
    private final List<String> existPropsAltNames = new ArrayList<>();
    /**
     * Optional per-position functions that convert each exists id.
     */
    private final List<Function<Object,String>> propFunctions = new ArrayList<>();

    /**
     * Values of these properties are attached to every exists combination.
     */
    private Set<String> relationProperties = new HashSet<>();

    /**
     * Read only when exactly two flags are held; index 0 and 1 match the two exist properties.
     */
    private List<Boolean> existPropsPresent = new ArrayList<>();


    public List<String> getExistProps() {
        return existProps;
    }

    public void setExistProps(List<String> existProps) {
        this.existProps.clear();

        if (existProps != null) {
            this.existProps.addAll(existProps);
        }
    }

    public List<String> getExistPropsAltNames() {
        return existPropsAltNames;
    }

    public void setExistPropsAltNames(List<String> existPropsAltNames) {
        this.existPropsAltNames.clear();
        if (existPropsAltNames != null) {
            this.existPropsAltNames.addAll(existPropsAltNames);
        }
    }

    public List<Function<Object, String>> getPropFunctions() {
        return propFunctions;
    }

    public void setPropFunctions(List<Function<Object, String>> propFunctions) {
        this.propFunctions.clear();

        if (propFunctions != null) {
            this.propFunctions.addAll(propFunctions);
        }
    }

    public Set<String> getRelationProperties() {
        return relationProperties;
    }

    public void setRelationProperties(Set<String> relationProperties) {
        this.relationProperties.clear();

        if (relationProperties != null) {
            this.relationProperties.addAll(relationProperties);
        }
    }

    public List<Boolean> getExistPropsPresent() {
        return existPropsPresent;
    }

    public void setExistPropsPresent(List<Boolean> existPropsPresent) {
        this.existPropsPresent.clear();

        if (NullOrEmpty.isFalse(existPropsPresent)) {
            this.existPropsPresent.addAll(existPropsPresent);
        }
    }

    /**
     * The collections are new, but the functions and strings inside them are shared.
     */
    public ExistsDescriptor copy() {
        ExistsDescriptor copy = new ExistsDescriptor();
        copy.existProps.addAll(existProps);
        copy.existPropsAltNames.addAll(existPropsAltNames);
        copy.propFunctions.addAll(propFunctions);
        copy.relationProperties.addAll(relationProperties);
        copy.existPropsPresent.addAll(existPropsPresent);
        return copy;
    }

    /**
     * propFunctions are left out, so descriptors differing only in functions are equal and hash
     * alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExistsDescriptor that = (ExistsDescriptor) o;

        if (!existProps.equals(that.existProps)) return false;
        if (!existPropsAltNames.equals(that.existPropsAltNames)) return false;
        if (!relationProperties.equals(that.relationProperties)) return false;
        return existPropsPresent.equals(that.existPropsPresent);

    }

    /**
     * Mutating a descriptor after it is put into a hash set changes this value.
     */
    @Override
    public int hashCode() {
        int result = existProps.hashCode();
        result = 31 * result + existPropsAltNames.hashCode();
        result = 31 * result + relationProperties.hashCode();
        result = 31 * result + existPropsPresent.hashCode();
        return result;
    }
}
