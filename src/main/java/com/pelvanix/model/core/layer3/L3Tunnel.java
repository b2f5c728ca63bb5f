package com.pelvanix.model.core.layer3;


/**
 * A L3 tunnel, as part of the model.
 */
public class L3Tunnel {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
