package com.pelvanix.programs.common;

import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.Set;

import javax.annotation.Nonnull;

public interface IEntityAssociationService
{
    /**
     * Creates the association entity if needed and adds modelKey to it; returns the canonical
     * reference of the association.
     */
    Reference add(int customerId, @Nonnull ModelKey modelKey, @Nonnull Reference manager,
            @Nonnull String managerId, @Nonnull String uuid) throws Exception;

    Reference add(int customerId, @Nonnull ModelKey modelKey, @Nonnull String namespace,
            @Nonnull String uuid) throws Exception;

    /**
     * Removes modelKey and deletes the association once it is empty; the returned reference may
     * point to an entity that no longer exists.
     */
    Reference remove(int customerId, @Nonnull ModelKey modelKey, @Nonnull String namespace, @Nonnull String uuid)
            throws Exception;

    /**
     * Deletes the IdAssociationEntity if it has no associated reference.
     * @return true if the entity was deleted
     */
    boolean safeDelete(int customerId, @Nonnull ModelKey modelKey, @Nonnull String namespace, @Nonnull String uuid)
            throws Exception;

    /**
     * Only references whose entities still exist are returned; an empty set when no association is
     * found.
     */
    Set<Reference> getAssociatedReferences(int customerId, @Nonnull String uuid, @Nonnull ObjectType objectType,
            @Nonnull String managerId) throws Exception;

    /**
     * Returns null when no association exists for the given uuid, object type and namespace.
     */
    IdAssociationEntity get(int customerId, @Nonnull String uuid, @Nonnull ObjectType objectType,
            @Nonnull String namespace) throws Exception;

    /**
     * In EntityAssociationService.EntityMap, every method that takes an object type throws a
     * RuntimeException for types outside its supported set.
     */
    public interface EntityMap
    {
        /**
         * Creates an {@link IdAssociationEntity} with the specified namespace and UUID
         *
         * @return An association with the given UUID containing the input modelKey
         */
        @Deprecated
        Reference add(int customerId, String namespace, String uuid, ModelKey modelKey) throws Exception;

        /**
         * Creates an new entity of object type {@code associationEntityOT} with the specified namespace and UUID
         *
         * @return An association with the given UUID containing the input modelKey
         */
        Reference add(int customerId, String namespace, String uuid, ModelKey modelKey,
                ObjectType associationEntityOT) throws Exception;

        /**
         * Retrieve the entity of type {@link ObjectType#ID_TO_ID_ASSOCIATION} with the specified namespace and UUID
         *
         * @return The {@link IdAssociationEntity} with the given UUID or {@code null}
         */
        @Deprecated
        IdAssociationEntity get(int customerId, String namespace, String uuid) throws Exception;

        /**
         * @param associationEntityOT the object type of the entity to fetch
         * @see #get(int, String, String)
         */
        IdAssociationEntity get(int customerId, String namespace, String uuid, ObjectType associationEntityOT)
                throws Exception;

        /**
         * Removes the modelKey from the {@link IdAssociationEntity} with the given UUID. If this was
         * the last entity then, delete the UUID.
         */
        @Deprecated
        void remove(int customerId, String namespace, String uuid, ModelKey modelKey) throws Exception;

        /**
         * @see #remove(int, String, String, ModelKey)
         */
        void remove(int customerId, String namespace, String uuid, ModelKey modelKey, ObjectType associationEntityOT)
                throws Exception;

        /**
         * @return A set containing all the references for the MOs associated with the UUID.
         */
        Set<Reference> getAssociatedReferences(int customerId, String namespace, String uuid) throws Exception;

        /**
         * @see #getAssociatedReferences(int, String, String)
         */
        @Deprecated
        Set<Reference> getAssociatedReferences(int customerId, String namespace, String uuid,
                ObjectType associationEntityOT) throws Exception;
    }
}
