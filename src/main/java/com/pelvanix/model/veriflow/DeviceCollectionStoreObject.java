/*
 * Holds one device collection: its type as a string, its guid, an hsrpId, a vlanId and the strings
 * of its interface collection, through plain accessors with no checks.
 */
package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical path-verification object of the config store.
 */
public class DeviceCollectionStoreObject extends BaseDataEntity {

    /**
     * The entityType string that EntityUtils.getModelKeyFromGuid takes to find this object's type.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.DeviceCollectionStoreObject.config";
    private String collectionType;
    private String deviceCollectionGuid;
    /**
     * hsrpId and vlanId start 0 when unset, so a stored 0 reads the same as never set.
     */
    private int hsrpId;
    /**
     * Starts as an empty HashSet: interface strings in no order, each held once.
     */
    private Set<String> interfaceCollection = new HashSet<>();
    private int vlanId;

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }

    public String getDeviceCollectionGuid() {
        return deviceCollectionGuid;
    }

    public void setDeviceCollectionGuid(String deviceCollectionGuid) {
        this.deviceCollectionGuid = deviceCollectionGuid;
    }

    public int getHsrpId() {
        return hsrpId;
    }

    public void setHsrpId(int hsrpId) {
        this.hsrpId = hsrpId;
    }

    public Set<String> getInterfaceCollection() {
        return interfaceCollection;
    }

    public void setInterfaceCollection(Set<String> interfaceCollection) {
        this.interfaceCollection = interfaceCollection;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }
}
