/*
 * Turns one VeloCloud profile record into a stored profile entity with its enterprise and edge
 * links. transform parses the record's JSON data, then fetches or creates the profile by a GUID
 * built from the entity id, the manager id and the profile type, and copies the configuration
 * fields onto it. The enterprise id is pulled out of the profile's own id by PROFILEUID_REGEX.
 * Only when that succeeds are the enterprise reference and the edge references from
 * getEdgeReferenceSet filled in. Any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudProfile;
import com.pelvanix.model.velocloud.core.Edges;
import com.pelvanix.model.velocloud.core.GetEnterpriseConfigurationsResultItem;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VeloCloudProfileStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {
    // profileId format: [entId]-[logicalId]
    // The first part is enterpriseId
    // And the second part is profile logicalId
    @VisibleForTesting
    static final Pattern PROFILEUID_REGEX = Pattern.compile("\\[(.*)]-\\[(.*)]");

    /**
     * Base transform method.
     * @param newObj - New state of entity
     * @param customerId - customer id
     * @param sdms - associated sdms in same batch
     * @return List<IEntity> - transformed entities.
     */
    @Override
    protected List<IEntity> transform(final BaseCoreEntity newObj, final int customerId,
                                      final List<SelfDescribingMessageDO> sdms) {
        final BaseEntity veloCloudEntity = newObj.getVendorObject();
        final String managerId = veloCloudEntity.getManagerId ();
        final String profileUId = veloCloudEntity.getEntityId();
        logger.info("Transform profileId {} for managerId {} and customerId {}", profileUId, managerId, customerId);

        try {
            // The entity data holds the raw profile configuration; its id becomes the vendor id,
            // while the stored id stays the composite profileUId.
            final GetEnterpriseConfigurationsResultItem profileConfig = VeloCloudObjectConverter
                    .getInstance()
                    .readValue(veloCloudEntity.getEntityData(), GetEnterpriseConfigurationsResultItem.class);
            final VeloCloudProfile profileEntity = (VeloCloudProfile) sessionUtils.getOrCreateObject(customerId,
                    GuidUtils.getVeloCloudEntityGuid(
                            veloCloudEntity.getEntityId(),
                            managerId,
                            ObjectType.VELOCLOUD_PROFILE),
                    ObjectType.VELOCLOUD_PROFILE, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            profileEntity.setManager(getManagerRef(newObj, customerId));
            profileEntity.setVendorId(profileConfig.getId());
            profileEntity.setName(profileConfig.getName());
            // id keeps the whole composite "[entId]-[logicalId]" string, the same string
            // getEnterpriseId parses below, unlike vendorId which comes from the configuration.
            profileEntity.setId(profileUId);
            profileEntity.setDescription(profileConfig.getDescription());
            profileEntity.setEdgeCount(profileConfig.getEdgeCount());
            profileEntity.setLogicalId(profileConfig.getLogicalId());

            // get enterprise reference for association
            final String enterpriseId = getEnterpriseId(profileUId);
            // Without a parsable enterprise id, neither the enterprise reference nor the edge keys
            // can be built, so both are left untouched by this call and only an info line is
            // logged.
            if (NullOrEmpty.isFalse(enterpriseId)) {
                profileEntity.setEnterprise(sessionUtils.createRef(customerId,
                        GuidUtils.getVeloCloudEntityGuid(enterpriseId, managerId, ObjectType.VELOCLOUD_ENTERPRISE),
                        ObjectType.VELOCLOUD_ENTERPRISE));

                // get edge references for association
                profileEntity.setEdges(getEdgeReferenceSet(profileConfig.getEdges(), enterpriseId, managerId, customerId));
            } else {
                logger.info("Received null enterpriseId for profileId {} of managerId {} and customerId {}", profileUId, managerId, customerId);
            }

            logger.info("Transformed profileId {} for managerId {} and customerId {}",
                    profileUId, managerId, customerId);

            return Collections.singletonList(profileEntity);
        } catch (Exception e) {
            logger.error("Error transforming profileId {} for managerId {} and customerId {}",
                    profileUId, managerId, customerId, e);
            // Wrapping in RuntimeException lets checked parsing exceptions leave a method that
            // declares none; the original is kept as the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the text inside the first brackets, e.g. "[42]-[abc]" gives "42", or null when the
     * whole id does not match. Both groups are greedy, so "[1]-[2]-[3]" yields "1]-[2".
     */
    private String getEnterpriseId(final String profileUId) {
        final Matcher matcher = PROFILEUID_REGEX.matcher(profileUId);

        if (matcher.matches()) {
            return matcher.group(1);
        }

        return null;
    }

    private Set<Reference> getEdgeReferenceSet(final Edges[] edgesData
            , final String enterpriseId, final String managerId, final int customerId) {
        // A null or empty edge array yields the immutable shared set from Collections.emptySet.
        if (NullOrEmpty.isTrue(edgesData)) {
            return Collections.emptySet();
        }

        final Set<Reference> edgeRefSet = new HashSet<>();
        // Edges with a null or empty id are skipped, even though the reference key is built from
        // the logical id rather than the id.
        for (Edges edge : edgesData) {
            // skip edges without an id
            if (!NullOrEmpty.isTrue(edge.getId())) {
                // The edge key combines the enterprise id with the edge's logical id as a string,
                // and is then made into an edge GUID together with the manager id.
                final String edgeUId = VeloCloudUtils.getEnterpriseEntityId(enterpriseId,
                        CommonUtils.uuidToString(edge.getLogicalId()));
                edgeRefSet.add(sessionUtils.createRef(customerId,
                        GuidUtils.getVeloCloudEntityGuid(edgeUId, managerId, ObjectType.VELOCLOUD_EDGE),
                        ObjectType.VELOCLOUD_EDGE));
            }
        }
        // As a HashSet, duplicate references collapse only where Reference's equals treats them as
        // equal.
        return edgeRefSet;
    }
}
