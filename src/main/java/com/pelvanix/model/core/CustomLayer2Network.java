package com.pelvanix.model.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: custom layer2 network.
 */
public class CustomLayer2Network extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CustomLayer2Network.config";

    private Set<Reference> numberedNetworkInterfaces = new LinkedHashSet<>();

    public Set<Reference> getNumberedNetworkInterfaces() {
        return numberedNetworkInterfaces;
    }

    public void setNumberedNetworkInterfaces(Set<Reference> numberedNetworkInterfaces) {
        this.numberedNetworkInterfaces = numberedNetworkInterfaces;
    }

    public void addNumberedNetworkInterface(Reference value) {
        getNumberedNetworkInterfaces().add(value);
    }
}
