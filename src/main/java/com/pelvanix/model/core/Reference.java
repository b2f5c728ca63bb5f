package com.pelvanix.model.core;

import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.system.ModelKey;

import java.util.Objects;

/**
 * A link from one entity to another: the target's model key, and the property group it points
 * at (canonical by default). The name and guid of the target are carried along for display and
 * lookups; two references are equal when model key and property group are.
 */
public class Reference {

    private ModelKey modelKey;
    private String propertyName = PropertyName._canonical.name();
    private String name;
    private String objectGuid;

    public Reference() {
    }

    public Reference(ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    public Reference(ModelKey modelKey, String name) {
        this.modelKey = modelKey;
        this.name = name;
    }

    /**
     * @return a canonical reference to the entity, carrying its name and guid
     */
    public static Reference createCanonicalRef(IEntity entity) {
        Reference reference = new Reference(entity.getModelKey(), entity.getName());
        reference.setObjectGuid(entity.getObjectGuid());
        return reference;
    }

    public static Reference createRef(ModelKey modelKey, String name) {
        return new Reference(modelKey, name);
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public void setModelKey(ModelKey modelKey) {
        this.modelKey = modelKey;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectGuid() {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid) {
        this.objectGuid = objectGuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Reference)) {
            return false;
        }
        Reference other = (Reference) o;
        return Objects.equals(modelKey, other.modelKey) && Objects.equals(propertyName, other.propertyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelKey, propertyName);
    }

    @Override
    public String toString() {
        return "Reference{" + modelKey + (name != null ? ", " + name : "") + "}";
    }
}
