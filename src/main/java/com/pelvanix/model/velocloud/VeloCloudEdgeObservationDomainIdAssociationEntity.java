package com.pelvanix.model.velocloud;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical SD-WAN object of the config store.
 */
public class VeloCloudEdgeObservationDomainIdAssociationEntity extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudEdgeObservationDomainIdAssociationEntity.config";
    private String associatedEntities;

    public String getAssociatedEntities() {
        return associatedEntities;
    }

    public void setAssociatedEntities(String associatedEntities) {
        this.associatedEntities = associatedEntities;
    }
}
