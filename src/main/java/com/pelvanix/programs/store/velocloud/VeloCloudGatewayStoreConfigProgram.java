/*
 * Turns one VeloCloud gateway record into a stored gateway entity for a customer. transform
 * deserializes the vendor object's entity data into a gateway selection detail. It then fetches or
 * creates the gateway's canonical object under a GUID built from the entity id and manager id, and
 * copies the name, logical id and IP onto it. When the gateway has an IP, it also records an
 * association from that address to the gateway's model key. The updated entity is returned as a
 * one-element list, and any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.velocloud;

import com.velocloud.client.model.ControlPlaneDataGatewaySelectionPrimaryDetail;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudGateway;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.ArrayList;
import java.util.List;

public class VeloCloudGatewayStoreConfigProgram extends BaseVeloCloudStoreConfigProgram {
    /**
     * The gateway address is stored with a 32-bit prefix, so it stands for a single host rather
     * than a subnet.
     */
    private static final int IP_PREFIX_LEN  = 32;

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        final List<IEntity> retEntityList = new ArrayList<>();
        final BaseEntity veloCloudEntity = newObj.getVendorObject();
        final String managerId = veloCloudEntity.getManagerId();
        final String gatewayId = veloCloudEntity.getEntityId();
        logger.info("Transform gatewayId {} for managerId {} and customerId {}", gatewayId, managerId, customerId);
        try {
            ControlPlaneDataGatewaySelectionPrimaryDetail gatewayConfig =
                    VeloCloudObjectConverter.getInstance().
                            readValue(veloCloudEntity.getEntityData(), ControlPlaneDataGatewaySelectionPrimaryDetail.class);
            String veloCloudGatewayGuid = GuidUtils.getVeloCloudEntityGuid(veloCloudEntity.getEntityId(), managerId, ObjectType.VELOCLOUD_GATEWAY);
            VeloCloudGateway gatewayEntity = (VeloCloudGateway) sessionUtils.getOrCreateObject(customerId, veloCloudGatewayGuid, ObjectType.VELOCLOUD_GATEWAY, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            gatewayEntity.setManager(getManagerRef(newObj, customerId));
            // Both the vendor id and the logical id are taken from the gateway's logical id.
            gatewayEntity.setVendorId(gatewayConfig.getLogicalId());
            gatewayEntity.setName(gatewayConfig.getName());
            gatewayEntity.setLogicalId(gatewayConfig.getLogicalId());
            gatewayEntity.setIpAddress(IpAddress.create(gatewayConfig.getIpAddress(), IP_PREFIX_LEN));
            // Only gateways that have an IP get an association. Under the
            // "VELOCLOUD_TUNNEL_ID_ASSOCIATION" map, the address string is keyed to the gateway's
            // model key, which lets later lookups by IP find this gateway.
            if (gatewayEntity.getIpAddress() != null) {
                entityMap.add(customerId, "VELOCLOUD_TUNNEL_ID_ASSOCIATION", gatewayEntity.getIpAddress().getIpAddress(),
                        sessionUtils.getOrCreateModelKey(customerId, veloCloudGatewayGuid, ObjectType.VELOCLOUD_GATEWAY),
                        ObjectType.VELOCLOUD_GATEWAY_IP_ASSOCIATION_ENTITY);
            }
            logger.info("Transformed gatewayId {} for managerId {} and customerId {}", gatewayId, managerId, customerId);
            retEntityList.add(gatewayEntity);
            return retEntityList;
        } catch (Exception e) {
            logger.error("Error transforming gatewayId {} for managerId {} and customerId {}", gatewayId, managerId, customerId, e);
            // Wrapping the exception as a RuntimeException lets checked exceptions leave the
            // non-throwing signature, so the caller sees the failure instead of an empty result.
            throw new RuntimeException(e);
        }
    }
}
