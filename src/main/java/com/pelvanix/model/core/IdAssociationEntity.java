package com.pelvanix.model.core;

import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Associates an outside id (a uuid within a namespace) with the entities known by it.
 */
public class IdAssociationEntity extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.IdAssociationEntity.config";

    private String uuid;
    private Set<Reference> associatedEntities = new LinkedHashSet<>();

    /**
     * Guid of the association of a uuid with entities of one object type within a namespace
     * (e.g. a manager id).
     */
    public static String getObjectGuid(String uuid, ObjectType objectType, String namespace) {
        return GuidUtils.getIdAssociationGuid(namespace, objectType.name() + ":" + uuid);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Set<Reference> getAssociatedEntities() {
        return associatedEntities;
    }

    public void setAssociatedEntities(Set<Reference> associatedEntities) {
        this.associatedEntities = associatedEntities;
    }

    /**
     * @return true if the reference was not associated yet
     */
    public boolean addAssociatedEntity(Reference reference) {
        return associatedEntities.add(reference);
    }

    /**
     * @return true if the reference was associated
     */
    public boolean removeAssociatedEntity(Reference reference) {
        return associatedEntities.remove(reference);
    }
}
