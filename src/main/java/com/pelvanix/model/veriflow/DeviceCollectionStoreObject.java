package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.system.ModelKey;
import java.util.HashSet;
import java.util.Set;

public class DeviceCollectionStoreObject {
    private String deviceCollectionGuid;
    private Set<String> interfaceCollection = new HashSet<>();
    private ModelKey modelKey;

    public String getDeviceCollectionGuid() {
        return deviceCollectionGuid;
    }

    public void setDeviceCollectionGuid(String deviceCollectionGuid) {
        this.deviceCollectionGuid = deviceCollectionGuid;
    }

    public Set<String> getInterfaceCollection() {
        return interfaceCollection;
    }

    public void setInterfaceCollection(Set<String> interfaceCollection) {
        this.interfaceCollection = interfaceCollection;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public void setModelKey(ModelKey modelKey) {
        this.modelKey = modelKey;
    }
}
