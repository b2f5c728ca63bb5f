/*
 * Declares an association contract whose add, remove and lookup operations parallel
 * IEntityAssociationService, but each also takes a session id.
 */
package com.pelvanix.programs.common;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.Set;

import javax.annotation.Nonnull;

@Deprecated
public interface IIdEntityAssociateService
{
    Reference add(int customerId, long sessionId, @Nonnull ModelKey modelKey, @Nonnull Reference manager,
                  @Nonnull String managerId, @Nonnull String uuid) throws Exception;

    /**
     * Removal is keyed by namespace and uuid, while add takes a manager reference and managerId.
     */
    Reference remove(int customerId, long sessionId, @Nonnull ModelKey modelKey, @Nonnull String namespace, @Nonnull String uuid)
            throws Exception;

    Set<Reference> getAssociatedReferences(int customerId, long sessionId, @Nonnull String uuid, @Nonnull ObjectType objectType,
                                                                 @Nonnull String managerId) throws Exception;

}
