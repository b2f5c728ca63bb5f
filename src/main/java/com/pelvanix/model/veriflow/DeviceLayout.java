package com.pelvanix.model.veriflow;

import com.pelvanix.model.core.system.ModelKey;

public class DeviceLayout {
    private ModelKey modelKey;

    public ModelKey getModelKey() {
        return modelKey;
    }

    public void setModelKey(ModelKey modelKey) {
        this.modelKey = modelKey;
    }
}
