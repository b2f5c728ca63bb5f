package com.pelvanix.model.cloud;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Helpers of the public-cloud store programs: the guids of cloud entities.
 */
public class CloudUtils {

    /**
     * Guid of a cloud entity: vendor, object type and the vendor's resource id joined by ':',
     * e.g. ("AZURE", CLOUD_NETWORK, "/subscriptions/1/.../vnet1").
     */
    public static String getCloudEntityGuid(String vendorType, ObjectType objectType, String id) {
        return vendorType + ":" + objectType.name() + ":" + id;
    }

    /**
     * Guid of an Azure entity.
     */
    public static String getAzureEntityGuid(ObjectType objectType, String id) {
        return getCloudEntityGuid(CloudVendorType.AZURE.name(), objectType, id);
    }
}
