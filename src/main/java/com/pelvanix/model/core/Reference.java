package com.pelvanix.model.core;

import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ModelKeyProto;
import com.pelvanix.model.protobufs.ModelKeysProto;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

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
     * A canonical reference to the model key given in its string form.
     */
    public Reference(String modelKey, String name) {
        this(ModelKey.create(modelKey), name);
    }

    /**
     * @return a canonical reference to the entity, carrying its name and guid (a new entity not yet
     * stored: the model key it is to be stored under)
     */
    public static Reference createCanonicalRef(IEntity entity) {
        Reference reference = new Reference(entity.getModelKey() != null ? entity.getModelKey()
                : SessionUtils.getNewObjectKey(entity), entity.getName());
        reference.setObjectGuid(entity.getObjectGuid());
        return reference;
    }

    /**
     * Same as {@link #createCanonicalRef(IEntity)}: a canonical reference carrying the entity's
     * name and guid.
     */
    public static Reference createCanonicalRefWithName(IEntity entity) {
        return createCanonicalRef(entity);
    }

    /**
     * @return a reference to the runtime property group of the entity, carrying its name and guid
     */
    public static Reference createRuntimeRefWithName(IEntity entity) {
        Reference reference = createCanonicalRef(entity);
        reference.setPropertyName(PropertyName._runtime.name());
        return reference;
    }

    /**
     * @return the model keys of the references, in their order
     */
    public static Set<ModelKey> toModelKeys(Collection<Reference> references) {
        Set<ModelKey> modelKeys = new LinkedHashSet<>();
        for (Reference reference : references) {
            modelKeys.add(reference.getModelKey());
        }
        return modelKeys;
    }

    /**
     * @return canonical references to the model keys, without names
     */
    public static Set<Reference> toReferences(Iterable<ModelKey> modelKeys) {
        Set<Reference> references = new LinkedHashSet<>();
        for (ModelKey modelKey : modelKeys) {
            references.add(new Reference(modelKey));
        }
        return references;
    }

    public static Reference createRef(ModelKey modelKey, String name) {
        return new Reference(modelKey, name);
    }

    /**
     * @return a canonical reference to the model key given in its string form
     *         ("customerId:objectType:objectId")
     */
    public static Reference toReference(String modelKey) {
        return new Reference(ModelKey.create(modelKey));
    }

    /**
     * @return a canonical reference to the model key given in its proto form
     */
    public static Reference toReference(ModelKeyProto modelKey) {
        return new Reference(ModelKey.fromMkProto(modelKey));
    }

    /**
     * @return canonical references to the model keys of the proto list
     */
    public static Set<Reference> toReferences(ModelKeysProto modelKeys) {
        Set<Reference> references = new LinkedHashSet<>();
        for (ModelKeyProto modelKey : modelKeys.getModelKeysList()) {
            references.add(toReference(modelKey));
        }
        return references;
    }

    /**
     * @return the model keys of the references as a proto list
     */
    public static ModelKeysProto toModelKeysProto(Collection<Reference> references) {
        ModelKeysProto.Builder builder = ModelKeysProto.newBuilder();
        for (Reference reference : references) {
            builder.addModelKeys(reference.getModelKey().toMkProto());
        }
        return builder.build();
    }

    /**
     * @return the denormalized form of the reference: its model key and name
     */
    public static ReferenceDO createReferenceDO(Reference reference) {
        return reference.toReferenceDO();
    }

    /**
     * @return a reference to the property group of the object with the key and guid, without name
     */
    public static Reference createRef(ModelKey modelKey, String objectGuid, String propertyName) {
        return createRef(modelKey, objectGuid, propertyName, null);
    }

    /**
     * @return a reference to the property group of the object with the key, guid and name
     */
    public static Reference createRef(ModelKey modelKey, String objectGuid, String propertyName, String name) {
        Reference reference = new Reference(modelKey, name);
        reference.setObjectGuid(objectGuid);
        reference.setPropertyName(propertyName);
        return reference;
    }

    /**
     * @return the model keys of the denormalized references, in their order
     */
    public static Set<ModelKey> toModelKeys(List<ReferenceDO> references) {
        Set<ModelKey> modelKeys = new LinkedHashSet<>();
        for (ReferenceDO reference : references) {
            modelKeys.add(ModelKey.create(reference.getModelKey()));
        }
        return modelKeys;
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

    /**
     * @return the reference message of a model key in its string form and a name; a null name is
     *         left unset
     */
    public static ReferenceDO toReferenceDO(String modelKey, String name) {
        ReferenceDO.Builder builder = ReferenceDO.newBuilder().setModelKey(modelKey);
        if (name != null) {
            builder.setName(name);
        }
        return builder.build();
    }

    public static ReferenceDO toReferenceDO(ModelKey modelKey, String name) {
        return toReferenceDO(modelKey.getKey(), name);
    }

    /**
     * @return this reference's model key and name as a reference message
     */
    public ReferenceDO toReferenceDO() {
        return toReferenceDO(modelKey, name);
    }

    /**
     * @return a canonical reference to the message's model key, carrying its name when it has one
     */
    public static Reference createFromReferenceDO(ReferenceDO referenceDO) {
        return new Reference(ModelKey.create(referenceDO.getModelKey()),
                referenceDO.hasName() ? referenceDO.getName() : null);
    }
}
