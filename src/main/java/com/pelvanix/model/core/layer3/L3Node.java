package com.pelvanix.model.core.layer3;

/**
 * A L3 node, as part of the model.
 */
public class L3Node {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
