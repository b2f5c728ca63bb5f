package com.pelvanix.datacontracts;

import com.pelvanix.model.core.system.ModelKey;

/**
 * A bare entity for the UI: only its model key and name, for entities that have no UI class or
 * could not be read.
 */
public class ModelKeyUI extends PelvanixBaseUiObject {

    public ModelKeyUI() {
    }

    public ModelKeyUI(ModelKey modelKey, String name) {
        setModelKey(modelKey != null ? modelKey.getKey() : null);
        setName(name);
    }
}
