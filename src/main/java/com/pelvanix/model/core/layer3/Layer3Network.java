/*
 * Data entity that groups a layer-3 network's layer-2 network and router references in two
 * insertion-ordered sets.
 */
package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: layer3 network.
 */
public class Layer3Network extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.layer3.Layer3Network.config";

    private Set<Reference> layer2Networks = new LinkedHashSet<>();
    private Set<Reference> routers = new LinkedHashSet<>();

    public Set<Reference> getLayer2Networks() {
        return layer2Networks;
    }

    public void setLayer2Networks(Set<Reference> layer2Networks) {
        this.layer2Networks = layer2Networks;
    }

    public Set<Reference> getRouters() {
        return routers;
    }

    public void setRouters(Set<Reference> routers) {
        this.routers = routers;
    }

    /**
     * Adds through the getter, so the value lands in whatever set is currently held, including one
     * passed to setLayer2Network; after setLayer2Network(null) this throws NullPointerException.
     */
    public void addLayer2Network(Reference value) {
        getLayer2Networks().add(value);
    }
}
