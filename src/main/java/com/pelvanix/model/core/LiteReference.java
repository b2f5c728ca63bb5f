package com.pelvanix.model.core;

import java.util.Objects;

/**
 * A light reference to an entity: its model key string and name, with no entity behind it. Used
 * where data contracts list members of groups and applications.
 */
public class LiteReference {

    public String modelKey;
    public String name;

    public LiteReference() {
    }

    public LiteReference(String modelKey, String name) {
        this.modelKey = modelKey;
        this.name = name;
    }

    public String getModelKey() {
        return modelKey;
    }

    public String getName() {
        return name;
    }

    /** @return the reference as a denormalized reference, or null for null */
    public static com.pelvanix.model.denormalized.ReferenceDO toReferenceDO(LiteReference reference) {
        if (reference == null) {
            return null;
        }
        com.pelvanix.model.denormalized.ReferenceDO.Builder builder = com.pelvanix.model.denormalized.ReferenceDO.newBuilder();
        if (reference.modelKey != null) {
            builder.setModelKey(reference.modelKey);
        }
        if (reference.name != null) {
            builder.setName(reference.name);
        }
        return builder.build();
    }

    /** @return the denormalized reference as a light reference, or null for null */
    public static LiteReference fromReferenceDO(com.pelvanix.model.denormalized.ReferenceDO referenceDO) {
        if (referenceDO == null) {
            return null;
        }
        return new LiteReference(referenceDO.hasModelKey() ? referenceDO.getModelKey() : null,
                referenceDO.hasName() ? referenceDO.getName() : null);
    }

    /** @return the denormalized references as light references, in their order */
    public static java.util.List<LiteReference> fromReferenceDOs(
            java.util.Collection<com.pelvanix.model.denormalized.ReferenceDO> referenceDOs) {
        java.util.List<LiteReference> references = new java.util.ArrayList<>();
        for (com.pelvanix.model.denormalized.ReferenceDO referenceDO : referenceDOs) {
            references.add(fromReferenceDO(referenceDO));
        }
        return references;
    }

    /** Two references are equal when they name the same model key. */
    @Override
    public boolean equals(Object o) {
        return o instanceof LiteReference && Objects.equals(modelKey, ((LiteReference) o).modelKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(modelKey);
    }

    @Override
    public String toString() {
        return modelKey + "(" + name + ")";
    }
}
