package com.pelvanix.model.velocloud;

import com.pelvanix.model.core.IdAssociationEntity;

/**
 * A canonical SD-WAN object of the config store: the edges (associated entities) known by one
 * observation domain id of an enterprise.
 */
public class VeloCloudEdgeObservationDomainIdAssociationEntity extends IdAssociationEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.VeloCloudEdgeObservationDomainIdAssociationEntity.config";
}
