/*
 * Builds change messages that link a NIC guid to a netopa entity model key, choosing the message
 * type from the namespace. It also maps latency interface types to model object types.
 */
package com.pelvanix.programs.store.latency;

import com.pelvanix.latency.InterfaceType;
import com.pelvanix.model.protobufs.NicToNetopaIdAssociationEntityMapping;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetopaLatencyUtils {
    public final Logger logger = LoggerFactory.getLogger(NetopaLatencyUtils.class);

    /**
     * Returns null for any namespace other than the two handled, so callers must check the result.
     * The payload is built before the namespace is checked.
     */
    public SelfDescribingMessageDO generateSDMToUpdateIdAssociationEntity(int customerId, String namespace, String nicGuid, String netopaEntityModelKey, long time) {
        logger.info("Generating SDMs to update Netopa IdAssociationEntity, customerId:{}, namespace:{}, nicGuid:{}, netopaEntityModelKey:{}", customerId, namespace, nicGuid, netopaEntityModelKey);
        NicToNetopaIdAssociationEntityMapping.Builder idAssociationEntity =
                NicToNetopaIdAssociationEntityMapping.newBuilder().setNicGuid(nicGuid)
                        .setNetopaEntityModelKey(netopaEntityModelKey);

        // The NIC guid serves as the hash key, and the class name as the source id.
        SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder()
                .setCustomerId(customerId)
                .setSourceId(this.getClass().getName())
                .setHashKey(nicGuid)
                .setTimestamp(time)
                .addPayloads(idAssociationEntity.build().toByteString());
        // For example, "netopaVtepIdAssociationEntity" yields the type
        // "com.pelvanix.model.change.netopaVtepIdAssociationEntity"; matching is exact and
        // case-sensitive.
        switch (namespace) {
            case "netopaVtepIdAssociationEntity":
                sdmBuilder.setType("com.pelvanix.model.change.netopaVtepIdAssociationEntity");
                break;
            case "netopaInterfaceIdAssociationEntity":
                sdmBuilder.setType("com.pelvanix.model.change.netopaInterfaceIdAssociationEntity");
                break;
            default:
                logger.warn("Unknown namespace for generating SDM to update IdAssociationEntity, namespace:{}",
                        namespace);
                return null;
        }

        return sdmBuilder.build();
    }
    /**
     * Both VIF and VNIC map to ObjectType.VNIC, and unlisted types give NONE. A null ifType throws
     * NullPointerException because Java switches on the enum.
     */
    public static ObjectType getOTForInterfaceType(InterfaceType ifType){
        switch (ifType) {
            case CIF:
                return ObjectType.CIF;
            case VIF:
                return ObjectType.VNIC;
            case VMKNIC:
                return ObjectType.VMKNIC;
            case VNIC:
                return ObjectType.VNIC;
            case GNIC:
                return ObjectType.GENERIC_NETWORK_INTERFACE;
            default:
                return ObjectType.NONE;
        }
    }

}
