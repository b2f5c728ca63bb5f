package com.pelvanix.model.core.layer3;

import com.pelvanix.model.core.system.ModelKey;

/**
 * A L3 tunnel, as part of the model.
 */
public class L3Tunnel {
    private ModelKey key;

    public ModelKey getKey() {
        return key;
    }

    public void setKey(ModelKey key) {
        this.key = key;
    }
}
