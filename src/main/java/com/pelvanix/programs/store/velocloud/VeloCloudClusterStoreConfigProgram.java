/*
 * Builds or updates one VeloCloud cluster entity from a Base64-encoded protobuf edge-cluster
 * message on a vendor entity. The cluster's GUID comes from the vendor entity id and manager id,
 * while its name and vendor id come from the decoded message. The message's enterprise id is
 * turned into a decimal string once and scopes every reference built here: the enterprise itself,
 * each edge logical id in the member list, and the profile and segment of each hub configuration.
 * Failures at any step are logged and rethrown, so nothing is returned for that message.
 */
package com.pelvanix.programs.store.velocloud;

import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.velocloud.HubConfiguration;
import com.pelvanix.dp.velocloud.HubConfigurations;
import com.pelvanix.dp.velocloud.VeloCloudEdgeCluster;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VPNHubConfiguration;
import com.pelvanix.model.sdwan.velocloud.VeloCloudCluster;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VeloCloudClusterStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        BaseEntity veloCloudEntity = newObj.getVendorObject();
        String managerId = veloCloudEntity.getManagerId();
        // The cluster GUID is built from the vendor entity id, not from the decoded name, and this
        // id also labels the log lines.
        String clusterName = veloCloudEntity.getEntityId();
        logger.info("Transform cluster: {} for managerId: {} and customerId: {}", clusterName, managerId, customerId);
        try {
            // Malformed Base64 or protobuf bytes throw here and are rethrown unchecked by the
            // catch below.
            VeloCloudEdgeCluster vendorData = VeloCloudEdgeCluster.parseFrom(Base64.getDecoder()
                    .decode(veloCloudEntity.getEntityData()));
            VeloCloudCluster clusterEntity = (VeloCloudCluster) sessionUtils
                    .getOrCreateObject(customerId, GuidUtils.getVeloCloudEntityGuid(clusterName, managerId,
                            ObjectType.VELOCLOUD_CLUSTER), ObjectType.VELOCLOUD_CLUSTER,
                            com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            clusterEntity.setManager(getManagerRef(newObj, customerId));
            // Name and vendor id both take the payload name, while the description is overwritten
            // only when the message carries one.
            clusterEntity.setVendorId(vendorData.getName());
            clusterEntity.setName(vendorData.getName());
            if (vendorData.hasDescription()) {
                clusterEntity.setDescription(vendorData.getDescription());
            }

            // Converted once and shared by every reference below; e.g. enterprise 42 becomes "42"
            // for the enterprise GUID and for the enterprise-scoped ids of edges, profiles and
            // segments.
            String enterpriseId = String.valueOf(vendorData.getEnterpriseId());
            clusterEntity.setEnterprise(sessionUtils
                    .createRef(customerId,
                            GuidUtils.getVeloCloudEntityGuid(
                                    enterpriseId, managerId, ObjectType.VELOCLOUD_ENTERPRISE),
                            ObjectType.VELOCLOUD_ENTERPRISE));
            // Edges and hub configurations are set as whole sets on each message, and an empty or
            // absent list sets an empty set.
            clusterEntity.setEdges(getEdgeReferenceSet(vendorData.getEdgeLogicalIdList(),
                    enterpriseId, managerId, customerId));
            clusterEntity.setHubConfigurations(getHubConfigurations(customerId, managerId,
                    vendorData.getConfigurations(), enterpriseId, clusterName));
            logger.info("Transformed cluster: {} for managerId: {} and customerId: {}", clusterName, managerId,
                    customerId);
            return Collections.singletonList(clusterEntity);
        } catch (Exception e) {
            logger.error("Error transforming cluster: {} for managerId {} and customerId {}",
                    clusterName, managerId, customerId, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts each protobuf hub configuration into a VPNHubConfiguration carrying profile and
     * segment references and the flag, returning an empty set for a null or empty list.
     */
    private Set<VPNHubConfiguration> getHubConfigurations(int customerId, String managerId,
            HubConfigurations configurations, String enterpriseId, String clusterName) {
        if (configurations == null || NullOrEmpty.isTrue(configurations.getConfigurationList())) {
            return Collections.emptySet();
        }
        logger.info("Parsing hub config for cluster: {} of enterprise: {}", clusterName, enterpriseId);
        List<HubConfiguration> hubConfigurationList = configurations.getConfigurationList();
        Set<VPNHubConfiguration> vpnHubConfigurations = new HashSet<>();
        for (HubConfiguration configuration : hubConfigurationList) {
            VPNHubConfiguration vpnHubConfiguration = new VPNHubConfiguration();
            // Incomplete configurations are only logged; the loop still keeps them with whichever
            // of profile, segment and flag are present, so one with none of them still passes an
            // empty VPNHubConfiguration to the set.
            if (!configuration.hasProfileId() || !configuration.hasSegmentId() || !configuration.hasFlag()) {
                logger.info("Received incomplete hub config for cluster: {} of enterprise: {}",
                        clusterName, enterpriseId);
            }
            // Profile and segment ids are scoped to the cluster's enterprise before the GUID is
            // built, as service ids are for applications.
            if (configuration.hasProfileId()) {
                vpnHubConfiguration.setProfile(sessionUtils
                        .createRef(customerId,
                                GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEnterpriseEntityId(
                                        enterpriseId, String.valueOf(configuration.getProfileId())),
                                        managerId, ObjectType.VELOCLOUD_PROFILE),
                                        ObjectType.VELOCLOUD_PROFILE));
            }
            if (configuration.hasSegmentId()) {
                vpnHubConfiguration.setSegment(sessionUtils
                        .createRef(customerId,
                                GuidUtils.getVeloCloudEntityGuid(VeloCloudUtils.getEnterpriseEntityId(
                                        enterpriseId, String.valueOf(configuration.getSegmentId())),
                                        managerId, ObjectType.VELOCLOUD_SEGMENT),
                                        ObjectType.VELOCLOUD_SEGMENT));
            }
            if (configuration.hasFlag()) {
                vpnHubConfiguration.setFlag(configuration.getFlag());
            }
            vpnHubConfigurations.add(vpnHubConfiguration);
        }
        return vpnHubConfigurations;
    }

    /**
     * Builds edge references from the cluster's edge logical ids; null or empty ids are skipped,
     * so a list of only blank ids gives an empty set.
     */
    private Set<Reference> getEdgeReferenceSet(List<String> edgeLogicalIds, String enterpriseId,
            String managerId, int customerId) {
        if (NullOrEmpty.isTrue(edgeLogicalIds)) {
            return Collections.emptySet();
        } else {
            Set<Reference> edgeRefSet = new HashSet<>();
            for (String edgeLogicalId : edgeLogicalIds) {
                if (edgeLogicalId == null || edgeLogicalId.isEmpty()) {
                    continue;
                }
                // Each logical id goes through CommonUtils.uuidToString before being scoped to the
                // enterprise, so the edge GUID is built from that form rather than from the raw
                // string.
                edgeRefSet.add(sessionUtils
                        .createRef(customerId,
                                GuidUtils.getVeloCloudEntityGuid(
                                        VeloCloudUtils.getEnterpriseEntityId(enterpriseId,
                                                CommonUtils.uuidToString(edgeLogicalId)),
                                        managerId, ObjectType.VELOCLOUD_EDGE),
                                        ObjectType.VELOCLOUD_EDGE));
            }
            return edgeRefSet;
        }
    }

}
